/*
 * Produces a directory name string, possibly failing with CommandLineOptionsException.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.CommandLineOptionsException;

public interface IDirectoryNameGenerator
{
    String          generate() throws CommandLineOptionsException;
}
