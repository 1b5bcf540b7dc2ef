/*
 * Reads a stream to its end into memory and decodes the bytes into a string, using ISO-8859-1
 * unless a charset is given. resourceToString opens a classpath resource relative to the given
 * class, rejects a missing one with IllegalArgumentException and closes the stream afterwards.
 */
package com.ralnoro.oq.util;

import static com.ralnoro.oq.util.Assert.assertIsNotNull;
import static com.ralnoro.oq.util.Assert.assertIsTrue;

import com.ralnoro.oq.api.ISlurper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An implementation of the slurper interface.
 *
 */
class Slurper implements ISlurper {

    /**
     * Used both as the read chunk size and as the output buffer's starting capacity.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * ISO-8859-1 maps each byte to exactly one character, so decoding never substitutes
     * replacement characters.
     */
    private static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * The default constructor.
     */
    Slurper() {
        // EMPTY
    }

    @Override
    public String resourceToString(final Class<?> clazz, final String relativePath) throws IOException {
        assertIsNotNull(clazz, "clazz");
        assertIsNotNull(relativePath, "relativePath");

        try(InputStream stream = clazz.getResourceAsStream(relativePath)) {
            final boolean state = stream != null;
            final String message = String.format("The resource \"%s/%s\" exists.", clazz, relativePath);
            // A null stream means the resource was not found; this throws before toString is
            // called.
            assertIsTrue(state, message);
            return toString(stream);
        }
    }

    @Override
    public byte[] toBytes(final InputStream inputStream) throws IOException {
        assertIsNotNull(inputStream, "inputStream");

        final byte[] buffer = new byte[BUFFER_SIZE];

        try(ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE)) {
            while(true) {
                // A read can return fewer bytes than requested; only -1 ends the loop. A
                // 20000-byte stream is read as 8192, 8192 and 3616 bytes, then -1.
                final int bytesRead = inputStream.read(buffer, 0, buffer.length);

                if(bytesRead == -1) {
                    break;
                }

                baos.write(buffer, 0, bytesRead);
            }

            // Only the byte buffer is closed here; the input stream stays open for the caller to
            // close.
            return baos.toByteArray();
        }
    }

    @Override
    public String toString(final InputStream inputStream) throws IOException {
        return toString(inputStream, DEFAULT_CHARSET);
    }

    @Override
    public String toString(final InputStream inputStream, final Charset charset) throws IOException {
        final byte[] bytes = toBytes(inputStream);
        return new String(bytes, charset);
    }
}
