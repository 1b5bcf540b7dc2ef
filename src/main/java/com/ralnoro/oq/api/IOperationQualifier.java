package com.ralnoro.oq.api;

/**
 * Top-level run of the qualification; returns one of the RC constants.
 */
public interface IOperationQualifier
{
    public static final int RC_SUCCESS = 0;
    public static final int RC_FAILURE = 1;

    /**
     * Main routine of the application.
     *
     * @return the routine returns an integer value representing the return
     *         status of the program. Zero (0) signals success. A non-zero
     *         value signals failures.
     */
    int             run();
}
