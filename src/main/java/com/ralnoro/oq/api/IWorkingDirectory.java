/*
 * Returns the working directory as a File.
 */
package com.ralnoro.oq.api;

import java.io.File;

public interface IWorkingDirectory
{
    public File         get();
}
