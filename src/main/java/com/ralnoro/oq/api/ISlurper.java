/*
 * Reads an input stream, or a resource looked up through a given class, into bytes or a string,
 * optionally with an explicit charset.
 */
package com.ralnoro.oq.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public interface ISlurper
{
    String          resourceToString(Class<?> klass, String file) throws IOException;

    byte[]          toBytes(InputStream inputStream) throws IOException;

    String          toString(InputStream inputStream) throws IOException;

    String          toString(InputStream inputStream, Charset charset) throws IOException;
}
