/*
 * Logging contract with debug, info, verbose, output, warn and error calls, quiet and verbose
 * switches, and a way to run code quietly.
 */
package com.ralnoro.oq.api;

public interface ILog
{
    void            debug(String message);

    void            error(String message, Throwable exception);

    void            info(String ... message);

    void            output(String ... message);

    void            runQuietly(Runnable runnable);

    void            setQuiet(boolean onOff);

    void            setVerbose(boolean onOff);

    void            verbose(String ... message);

    void            warn(String message);
}
