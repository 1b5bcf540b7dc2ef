/*
 * Checked exception for a failed launch, always carrying a message and a cause.
 */
package com.ralnoro.oq;

public class LauncherException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public LauncherException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
