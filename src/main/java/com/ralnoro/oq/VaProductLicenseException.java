/*
 * Checked exception carrying a message and, optionally, the underlying exception as its cause.
 */
package com.ralnoro.oq;

public class VaProductLicenseException extends Exception
{

    private static final long serialVersionUID = 1L;

    public VaProductLicenseException(final String message)
    {
        super(message);
    }

    public VaProductLicenseException(final String message, final Exception cause)
    {
        super(message, cause);
    }
}
