/*
 * Checked exception for failures while writing report files or reading report options, carrying a
 * message, a cause or both.
 */
package com.ralnoro.oq;

public class FinalReportsException extends Exception {

	private static final long serialVersionUID = 1L;

	public FinalReportsException(Exception cause) {
		super(cause);
	}

	public FinalReportsException(String message) {
		super(message);	
	}

	public FinalReportsException(String message, Exception cause) {
		super(message, cause);	
	}

}
