/*
 * The single shared log writes all output to standard output, gated by two instance flags and the
 * OQ_DEBUG environment variable. Debug and warn messages are routed through info, which applies
 * the quiet check, while output always prints and verbose checks only isVerbose. When OQ_DEBUG is
 * true, it overrides quiet for info and debug. runQuietly turns the quiet flag on for the length
 * of one call and then restores it.
 */
package com.ralnoro.oq.util;

import static com.ralnoro.oq.util.Assert.assertIsNotNull;
import static com.ralnoro.oq.util.Utility.isEnvironmentVariableTrue;

import com.ralnoro.oq.api.ILog;

class Log implements ILog {

    /**
     * Gets the log.
     *
     * @return The log.
     */
    static ILog getLog() {
        return INSTANCE;
    }

    /**
     * The log instance.
     */
    private static final ILog INSTANCE = new Log();

    /**
     * The quiet flag.
     */
    private boolean quiet;

    /**
     * The verbose flag.
     */
    private boolean verbose;

    @Override
    public void debug(final String message) {
        // Debug messages pass through info, which still prints them when quiet is set, because
        // debugging overrides quiet there.
        if(!isDebugging()) {
            return;
        }

        info(message);
    }

    @Override
    public void error(final String message, final Throwable throwable) {
        assertIsNotNull(message, "message");
        assertIsNotNull(throwable, "throwable");

        final String throwableMessage = throwable.getMessage();
        // Prints two lines, the caller's message and then the throwable's message, which shows as
        // "null" if the throwable has none.
        info(message, throwableMessage);

        if(isDebugging()) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void info(final String... messages) {
        assertIsNotNull(messages, "messages");

        // Quiet mode suppresses output unless OQ_DEBUG is true.
        if(isQuiet() && !isDebugging()) {
            return;
        }

        output(messages);
    }

    @Override
    public void output(final String... messages) {
        assertIsNotNull(messages, "messages");

        // Prints every message whatever the quiet, verbose or debug state.
        for(final String message : messages) {
            System.out.println(message);
        }
    }

    /**
     * Checks whether we are debugging or not.
     *
     * @return Whether we are debugging or not.
     */
    private boolean isDebugging() {
        // Boolean.parseBoolean gives true only for "true", in any letter case; an unset variable
        // counts as false.
        return isEnvironmentVariableTrue("OQ_DEBUG");
    }

    /**
     * Checks whether we are quiet or not.
     *
     * @return Whether we are quiet or not.
     */
    private boolean isQuiet() {
        return this.quiet;
    }

    /**
     * Checks whether we are verbose or not.
     *
     * @return Whether we are verbose or not.
     */
    private boolean isVerbose() {
        // Quiet takes precedence over both debugging and the verbose flag.
        if(isQuiet()) {
            return false;
        }

        if(isDebugging()) {
            return true;
        }

        return this.verbose;
    }

    @Override
    public void runQuietly(final Runnable runnable) {
        assertIsNotNull(runnable, "runnable");

        // Only the call that turned quiet on turns it back off, so nested calls leave an outer
        // quiet state in place; the finally block restores it even if the runnable throws.
        final boolean quiet = isQuiet();

        if(!quiet) {
            setQuiet(true);
        }

        try {
            runnable.run();
        }
        finally {
            if(!quiet) {
                setQuiet(false);
            }
        }
    }

    @Override
    public void setQuiet(final boolean quiet) {
        this.quiet = quiet;
    }

    @Override
    public void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public void verbose(final String... messages) {
        if(!isVerbose()) {
            return;
        }

        for(final String message : messages) {
            System.out.println(message);
        }
    }

    @Override
    public void warn(final String message) {
        if(!isVerbose()) {
            return;
        }

        info(message);
    }
}
