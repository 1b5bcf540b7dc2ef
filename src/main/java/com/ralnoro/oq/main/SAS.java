package com.ralnoro.oq.main;

import java.io.File;

public class SAS
{
    public static void main(String[] args)
    {
        int rc = -1;

        // Expects exactly one argument: the table filename.
        //
        // The file size is written to STDOUT. Failure is if the argument
        // count is not one.

        boolean validFile = (args.length == 1);

        if (validFile)
        {
            final String filename = args[0];
            final File file = new File(filename);
            // File.length gives 0 for a missing file, so a bad path still succeeds.
            final long length = file.length();

            final String line = String.format(
                "Table file: \"%s\", length=%d", filename, length);

            System.out.println(line);
            rc = 0;
        }
        else
        {
            System.err.println("ERROR: No filename specified.");
        }

        System.exit(rc);
    }
}
