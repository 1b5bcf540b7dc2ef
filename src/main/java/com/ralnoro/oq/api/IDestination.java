/*
 * Output sink exposing a PrintWriter and a line writer, with a static factory for one that
 * discards everything written to it.
 */
package com.ralnoro.oq.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public interface IDestination
{
    /**
     * Both paths drop output: writeln does nothing, and the writer's bytes reach a stream whose
     * write ignores them.
     */
    public static IDestination createNullDestination()
    {
        final OutputStream nullStream = new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
            }
        };

        return new IDestination()
        {
            @Override
            public PrintWriter getPrintWriter()
            {
                // Each call wraps the same discarding stream in a new PrintWriter, so callers
                // never share one writer's buffer.
                final PrintWriter printWriter = new PrintWriter(nullStream);
                return printWriter;
            }

            @Override
            public void writeln(Object object)
            {
            }
        };
    }

    PrintWriter getPrintWriter();

    void        writeln(Object object);
}
