package com.ralnoro.oq.util;

import static com.ralnoro.oq.util.Assert.assertIsNotNull;

import com.ralnoro.oq.api.ISlurper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A utility class for working with files.
 *
 */
public class FileUtility {

    /**
     * The dot character/string.
     */
    private static final String DOT = ".";

    /**
     * Creates the directory filter.
     *
     * @return The filename filter.
     */
    public static FilenameFilter createDirectoryFilter() {
        final FilenameFilter filenameFilter = (final File dir, final String name) -> new File(dir, name).isDirectory();

        return filenameFilter;
    }

    /**
     * Creates the file filter.
     *
     * @return The filename filter.
     */
    public static FilenameFilter createFileFilter() {
        final FilenameFilter filenameFilter = (final File dir, final String name) -> new File(dir, name).isFile();

        return filenameFilter;
    }

    /**
     * Creates the filename extension filter.
     *
     * @param extension
     *            The extension to use.
     * @return The filename filter.
     */
    public static FilenameFilter createFilenameExtensionFilter(final String extension) {
        assertIsNotNull(extension, "extension");

        final FilenameFilter filenameFilter = (final File dir, final String name) -> name.endsWith(extension);

        return filenameFilter;
    }

    /**
     * Creates the filename filter.
     *
     * @param filename
     *            The filename to use.
     * @return The filename filter.
     */
    public static FilenameFilter createFilenameFilter(final String filename) {
        assertIsNotNull(filename, "filename");

        final FilenameFilter filenameFilter = (final File dir, final String name) -> name.equals(filename);

        return filenameFilter;
    }

    /**
     * Deletes the directory.
     *
     * @param directory
     *            The directory to use.
     */
    public static void deleteDirectory(final File directory) {
        // Returns null for a plain file or an unreadable directory, so recursion stops at files
        // and they are deleted below.
        final File[] directories = directory.listFiles();

        if(directories != null) {
            for(final File subdirectory : directories) {
                deleteDirectory(subdirectory);
            }
        }

        // Then delete the directory.
        directory.delete();
    }

    /**
     * Gets the file.
     *
     * @param owner
     *            The object to use.
     * @param path
     *            The path to use.
     * @return The file.
     */
    public static File get(final Class<?> owner, final String path) {
        assertIsNotNull(owner, "owner");
        assertIsNotNull(path, "path");

        // The path resolves relative to the owner's package unless it starts with "/"; a missing
        // resource gives a null URL and the next line then throws NullPointerException.
        final URL url = owner.getResource(path);
        // The URL path is not decoded, so a space appears as "%20" in the resulting File.
        final String file = url.getFile();
        return new File(file);
    }

    /**
     * Gets the user directory.
     *
     * @return The user directory.
     */
    public static File getUserDir() {
        final String path = System.getProperty("user.dir");
        return new File(path);
    }

    /**
     * Loads a file as a string.
     *
     * @param owner
     *            The object to use.
     * @param filename
     *            The filename to load.
     * @return The file as a string.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public static String load(final Class<?> owner, final String filename) throws IOException {
        assertIsNotNull(owner, "owner");
        assertIsNotNull(filename, "filename");

        // Only IllegalArgumentException is rewrapped, which comes from the slurper's null-stream
        // check when the resource is missing; real I/O errors pass through unchanged.
        try {
            try(InputStream stream = owner.getResourceAsStream(filename)) {
                final ISlurper slurper = new Slurper();
                final String string = slurper.toString(stream);
                return string;
            }
        }
        catch(final IllegalArgumentException e) {
            // Builds the message from the owner's package directory, so the report shows where the
            // relative name was looked up.
            final File file = get(owner, DOT);
            final String path = file.getAbsolutePath();
            // No separator is added, since the directory path has no trailing slash and filename
            // usually starts with one.
            final String message = String.format("Failed to load the file \"%s%s\"", path, filename);
            throw new IOException(message, e);
        }
    }

    /**
     * Loads a file as a string.
     *
     * @param file
     *            The file to use.
     * @return The file as a string.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public static String load(final File file) throws IOException {
        assertIsNotNull(file, "file");

        try {
            // A missing file throws FileNotFoundException from here, not IllegalArgumentException,
            // so it bypasses the handler below.
            try(InputStream stream = new FileInputStream(file)) {
                final ISlurper slurper = new Slurper();
                final String string = slurper.toString(stream);
                return string;
            }
        }
        catch(final IllegalArgumentException e) {
            final String path = toPath(file);
            final String message = String.format("Failed to load the file \"%s\"", path);
            throw new IOException(message, e);
        }
    }

    /**
     * Loads a file as a string.
     *
     * @param filename
     *            The filename used.
     * @return The file as a string.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public static String load(final String filename) throws IOException {
        assertIsNotNull(filename, "filename");

        final File file = new File(filename);
        return load(file);
    }

    /**
     * Gets the file's basename.
     *
     * @param file
     *            The file to use.
     * @return The basename.
     */
    public static String toBasename(final File file) {
        assertIsNotNull(file, "file");

        final String name = file.getName();
        // Uses the last dot, so "a.tar.gz" gives basename "a.tar"; a leading dot as in ".profile"
        // gives an empty basename.
        final int index = name.lastIndexOf(DOT);

        if(index == -1) {
            return name;
        }

        return name.substring(0, index);
    }

    /**
     * Gets the file's extension (with the dot).
     *
     * @param file
     *            The file to use.
     * @return The extension.
     */
    public static String toExtension(final File file) {
        assertIsNotNull(file, "file");

        final String name = file.getName();
        final int index = name.lastIndexOf(DOT);

        if(index == -1) {
            return "";
        }

        return name.substring(index);
    }

    /**
     * Gets the file's parent name.
     *
     * @param file
     *            The file to use.
     * @return The parent name.
     */
    public static String toParentName(final File file) {
        assertIsNotNull(file, "file");

        final File parent = file.getParentFile();
        // A file with no parent, such as a bare relative name, makes getParentFile return null and
        // this throws NullPointerException.
        final String parentName = parent.getName();
        return parentName;
    }

    /**
     * Gets the file's (canonical) path.
     *
     * @param file
     *            The file to use.
     * @return The file's (canonical) path.
     */
    public static String toPath(final File file) {
        assertIsNotNull(file, "file");

        try {
            return file.getCanonicalPath();
        }
        catch(final IOException e) {
            // Falls back to the absolute path so error messages always get some path.
            return file.getAbsolutePath();
        }
    }

    /**
     * The default constructor.
     */
    private FileUtility() {
        // EMPTY
    }
}
