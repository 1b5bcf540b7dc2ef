/*
 * Checked exception for command-line parse and lookup failures, optionally wrapping the cause.
 */
package com.ralnoro.oq;

public class CommandLineOptionsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandLineOptionsException(String message) {
		super(message);	
	}

	public CommandLineOptionsException(String message, Exception cause) {
		super(message, cause);	
	}

}
