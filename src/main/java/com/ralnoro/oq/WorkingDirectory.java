/*
 * Holds the directory that probe and report files are written into, creating it when constructed.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.util.Assert;

import java.io.File;

public class WorkingDirectory implements IWorkingDirectory
{

    private File directory;

    public WorkingDirectory(final File directory)
    {
        Assert.assertIsNotNull(directory, "directory");
        // mkdir makes only the last path level and its result is ignored.
        directory.mkdir();
        set(directory);
    }

    @Override
    public File get()
    {
        return this.directory;
    }

    private void set(final File directory)
    {
        this.directory = directory;
    }
}
