package com.ralnoro.oq.util;

import static com.ralnoro.oq.util.Assert.assertIsNotNull;

import com.ralnoro.oq.api.IDestination;
import com.ralnoro.oq.api.ILog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * A utility class.
 *
 */
public class Utility {

    public static List<String> addQuotesToArgsWithSpaces(final List<String> args) {
        final List<String> results = new ArrayList<>(args.size());

        for(String arg : args) {

            // Options starting with "-" are never quoted; an argument that already has quotes gets
            // wrapped again.
            if(!arg.startsWith("-") && arg.contains(" ")) {
                arg = String.format("\"%s\"", arg);
            }

            results.add(arg);
        }

        return results;
    }

    public static int calculateHashedCollectionSizeEstimate(final int capacity) {
        if(capacity <= 0) {
            return 0;
        }

        // Sizes a hash table so capacity entries stay under the 0.75 load factor: 12 gives
        // 12*4/3+1 = 17. Integer overflow is possible above about 536 million.
        return capacity * 4 / 3 + 1;
    }

    /**
     * Outputs a debug message.
     *
     * @param owner
     *            The object to use.
     * @param format
     *            The format string.
     * @param values
     *            The values.
     */
    public static void debug(final Object owner, final String format, final Object... values) {
        assertIsNotNull(owner, "owner");
        assertIsNotNull(format, "format");

        // This flag is set only through setDebugging and is independent of the OQ_DEBUG variable
        // used by Log.
        if(!isDebugging()) {
            return;
        }

        final String name = owner.getClass().getSimpleName();
        // Formatting happens after the debug check, so disabled calls do not pay for
        // String.format.
        final String value = String.format(format, values);
        final String line = String.format("%s: %s", name, value);
        final PrintStream stream = getPrintStream();
        stream.println(line);
    }

    /**
     * Displays the help on the writer.
     *
     * @param name
     *            The name to use.
     * @param writer
     *            The writer to use.
     * @param options
     *            The options used.
     */
    public static void displayHelpOn(final String name, final PrintWriter writer, final Options options) {
        assertIsNotNull(name, "name");
        assertIsNotNull(writer, "writer");
        assertIsNotNull(options, "options");

        final HelpFormatter formatter = new HelpFormatter();
        final int width = formatter.getWidth();
        final int leftPadding = formatter.getLeftPadding();
        final int descPadding = formatter.getDescPadding();

        // @formatter:off
        final String footer = "\r\n" +
                "MS Windows example:\r\n" +
                "C:\\mySAS\\sastest\\sasoq.exe -testware \"C:\\customersite\\sastest\" -tables *:shorttests *:fulltests\r\n" +
                "\r\n" +
                "This example runs all testtables (.tab files) found in C:\\customersite\\sastest\\shorttests and C:\\customersite\\sastest\\fulltests.";
        // @formatter:on

        formatter.printHelp(writer, width, name, null, options, leftPadding, descPadding, footer, true);
    }

    public static ILog getLog() {
        return Log.getLog();
    }

    public static String getOS() {
        // Windows is checked first because "darwin" contains "win"; macOS reports "Mac OS X",
        // which contains none of the Unix markers.
        final String operSys = System.getProperty("os.name").toLowerCase();

        if (operSys.contains("win")) {
            return "Windows";
        }
        else if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix") || operSys.contains("sunos")) {
            return "Unix";
        }
        else if (operSys.contains("mac")) {
            return "MacOs";
        }
        else {
            return "Unknown";
        }
    }

    /**
     * Gets the print stream used for things like debugging.
     *
     * @return The print stream.
     */
    private static PrintStream getPrintStream() {
        return System.out;
    }

    /**
     * Whether we are in debugging mode or not.
     *
     */
    private static boolean debugging;

    /**
     * Checks whether we are debugging or not.
     *
     * @return Whether we are debugging or not.
     */
    private static boolean isDebugging() {
        // Read without the lock used by setDebugging and the field is not volatile, so other
        // threads may not see a change at once.
        return debugging;
    }

    /**
     * Checks whether the environment variable is {@code true} or not.
     *
     * @param name
     *            The name to use.
     * @return Whether the environment variable is {@code true} or not.
     */
    public static boolean isEnvironmentVariableTrue(final String name) {
        assertIsNotNull(name, "name");

        final String value = System.getenv(name);
        // Only a case-insensitive "true" counts; an unset variable gives null, which parses as
        // false.
        return Boolean.parseBoolean(value);
    }

    /**
     * Runs the runnable in quiet mode. Quiet mode doesn't output anything.
     *
     * @param runnable
     *            The runnable used.
     */
    public static void runQuietly(final Runnable runnable) {
        final ILog log = getLog();
        log.runQuietly(runnable);
    }

    /**
     * Sets whether we should be debugging or not.
     *
     * @param debugging
     *            Whether we should be debugging or not.
     */
    public static void setDebugging(final boolean debugging) {
        synchronized(Utility.class) {
            Utility.debugging = debugging;
        }
    }

    public static IDestination toDestination(final OutputStream stream) {
        assertIsNotNull(stream, "stream");

        return new IDestination() {
            @Override
            public PrintWriter getPrintWriter() {
                // A new auto-flushing writer is made on each call; it is never closed, so the
                // stream stays open for the caller.
                return new PrintWriter(stream, true);
            }

            @Override
            public void writeln(final Object object) {
                final PrintWriter writer = getPrintWriter();
                writer.println(object);
            }
        };
    }

    public static File toFile(final String parent, final String... elements) {
        assertIsNotNull(parent, "parent");

        File file = new File(parent);

        for(final String element : elements) {
            // Each element is resolved against the previous one, so toFile("a", "b", "c") gives
            // a/b/c; an absolute element is still appended under the parent.
            file = new File(file, element);
        }

        return file;
    }

    public static <T> List<T> toList(final T head, @SuppressWarnings("unchecked") final T... tail) {
        assertIsNotNull(head, "head");

        // Sized for exactly the head plus the tail, so filling it needs no resize; tail elements
        // may be null.
        final List<T> list = new ArrayList<>(1 + tail.length);
        list.add(head);
        final List<T> tailList = Arrays.asList(tail);
        list.addAll(tailList);
        return list;
    }

    /**
     * The default constructor.
     */
    private Utility() {
        // EMPTY
    }
}
