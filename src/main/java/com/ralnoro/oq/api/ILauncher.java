package com.ralnoro.oq.api;

import com.ralnoro.oq.LauncherException;

/**
 * Runs an external program and returns its exit code.
 */
public interface ILauncher
{
    /**
     * Invoke a program and return its return code.
     *
     * @param arguments
     *    arguments to be passed to invoked program
     */
    int             launch(String ... arguments) throws LauncherException;
}
