/*
 * Prints one object per line to whatever writer the subclass's getPrintWriter returns.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IDestination;

import java.io.PrintWriter;

abstract class AbstractDestination implements IDestination {

	protected AbstractDestination() {
		super();
	}

	public final void writeln(Object object) {
		PrintWriter writer = getPrintWriter();
		writer.println(object);
	}
	
}
