package com.ralnoro.oq.table;

/**
 * Raised when a test entry of a table file cannot be parsed.
 */
public class TableException extends Exception {

	/**
	 * Fixed version so serialized instances of this exception stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps a lower-level failure so callers catch one checked type.
	 */
	public TableException(Exception exception) {
		super(exception);
	}

	public TableException(String message) {
		super(message);
	}

}
