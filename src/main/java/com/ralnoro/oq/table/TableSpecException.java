/*
 * Checked exception for a malformed name:folder table option or an unreadable table file.
 */
package com.ralnoro.oq.table;

public class TableSpecException extends Exception {

	private static final long serialVersionUID = 1L;

	public TableSpecException(String message) {
		super(message);
	}

	public TableSpecException(String message, Exception exception) {
		super(message, exception);
	}

}
