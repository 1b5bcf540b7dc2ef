/*
 * Checked exception XmlGenerator throws to wrap parser, transformer and I/O failures, built from a
 * cause, a message or both.
 */
package com.ralnoro.oq;

public class XmlGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlGeneratorException(final Exception cause) {
        super(cause);
    }

    public XmlGeneratorException(final String message) {
        super(message);
    }

    public XmlGeneratorException(final String message, final Exception cause) {
        super(message, cause);
    }      
}
