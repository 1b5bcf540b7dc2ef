/*
 * Checked exception from TablesProvider.get when a table folder cannot be listed or an option,
 * file or table step fails.
 */
package com.ralnoro.oq.table;

public class TablesProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public TablesProviderException(Exception exception) {
		super(exception);
	}

	public TablesProviderException(String message) {
		super(message);
	}

	public TablesProviderException(String message, Exception exception) {
		super(message, exception);
	}

}
