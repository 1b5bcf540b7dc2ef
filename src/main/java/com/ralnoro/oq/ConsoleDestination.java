/*
 * Destination for standard output, using a new auto-flushing writer on each call.
 */
package com.ralnoro.oq;

import java.io.PrintWriter;

public class ConsoleDestination extends AbstractDestination {

	public PrintWriter getPrintWriter() {
		return new PrintWriter(System.out, true);
	}

}
