/*
 * Checked exception for failures in the license check, thrown with or without an underlying cause.
 */
package com.ralnoro.oq;

public class ProductLicenseException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
    public ProductLicenseException(String message)
    {
        super(message);
    }

    public ProductLicenseException(String message, Exception cause)
    {
        super(message, cause); 
    }
}
