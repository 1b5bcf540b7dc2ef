/*
 * Probes whether VA is licensed by writing a small SAS program into the working directory, letting
 * a launcher run it with its log sent to a file, and scanning that log for the prodnum900 marker.
 * The constructor creates both files, and getResources supplies -sysin/-log arguments pointing at
 * them. verify reads the log, sets the skip flag and then deletes both files. isLicensed answers
 * from that flag, so the required order is constructor, launch with getResources, then verify;
 * before verify the flag is false.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.ILog;
import com.ralnoro.oq.api.IVaProductLicense;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.FileUtility;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VaProductLicense implements IVaProductLicense
{

    private static final String SYSPROD900_SAS_FILENAME = "sysprod900.sas";

    private static final String SYSPROD900_LOG_FILENAME = "sysprod900.log";

    private static final String SYSPROD900_PROC_COMMAND = "data _null_; %let x = %sysprod(prodnum900); %put prodnum900=&x; run;";

    /**
     * Text the SAS program's %put writes when the product check yields 1; a log without it,
     * including an empty log, counts as unlicensed.
     */
    private static final String SYSPROD900 = "prodnum900=1";

    private IWorkingDirectory workingDirectory;

    /**
     * True when the log lacked the marker; it starts false, so until verify runs only the "va"
     * table is licensed.
     */
    private boolean skipNonWhiteListTables;

    public VaProductLicense(final IWorkingDirectory workingDirectory) throws ProductLicenseException
    {
        Assert.assertIsNotNull(workingDirectory, "workingDirectory");
        setWorkingDirectory(workingDirectory);
        // Files.createFile fails if either file already exists, so leftovers from an uncleaned
        // earlier probe make construction throw ProductLicenseException.
        createFiles();
    }

    private void appendToFile(final Path path, final String content) throws IOException
    {
        // Null content writes nothing, which is how the log file is left empty at creation.
        if (content == null)
        {
            return;
        }
        try
        {
            // Bytes are encoded as ISO-8859-1, the same charset getContentFromFile reads with.
            Files.write(path, content.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE);
        }
        catch (IOException exception)
        {
            String message = String.format("Failed to append to file: %s", exception.getMessage());
            throw new IOException(message, exception);
        }
    }

    private void checkForProduct() throws ProductLicenseException
    {
        File logFile = getLogFile();
        String filePath = FileUtility.toPath(logFile);
        Path path = Paths.get(filePath);
        String content;
        try
        {
            content = getContentFromFile(path);
        }
        catch (IOException exception)
        {
            String message = String.format("Failed to get content of file: %s", filePath);
            throw new ProductLicenseException(message, exception);
        }
        // Plain substring match over the joined log lines: a log line "prodnum900=1" sets the flag
        // false, while a log without that text sets it true.
        boolean skipNonWhiteListTables = !content.contains(SYSPROD900);
        setSkipNonWhiteListTables(skipNonWhiteListTables);
        // Generate the --> Log message:
        generateVerboseLicensedProduct();
    }

    private void cleanUp() throws ProductLicenseException
    {
        File logFile = getLogFile();
        File sasFile = getSasFile();
        // The log is deleted first; if that delete throws, the SAS file is not reached.
        deleteFile(logFile);
        deleteFile(sasFile);
    }

    private void createFile(final File file, final String content) throws ProductLicenseException
    {
        File parent = getDirectory();
        Path parentPath = parent.toPath();
        Path filePath = file.toPath();
        try
        {
            // Files.createFile needs its parent present, so the working directory and any missing
            // parents are created first.
            Files.createDirectories(parentPath);
            Files.createFile(filePath);
            appendToFile(filePath, content);
        }
        catch (IOException exception)
        {
            String message = String.format("Failed to create file: %s", exception.getMessage());
            throw new ProductLicenseException(message, exception);
        }
    }

    private void createFiles() throws ProductLicenseException
    {
        File logFile = getLogFile();
        File sasFile = getSasFile();
        createFile(logFile, null);
        createFile(sasFile, SYSPROD900_PROC_COMMAND);
    }

    private void deleteFile(final File file) throws ProductLicenseException
    {
        Path path = file.toPath();
        try
        {
            Files.delete(path);
        }
        catch (IOException exception)
        {
            String fileName = file.getAbsolutePath();
            String message = String.format("Failed to delete file: %s", fileName);
            throw new ProductLicenseException(message, exception);
        }
    }

    /**
     * Inserts "sas" into the passed list itself; generateVerboseRunCommand hands it a fresh copy,
     * so the resources array is untouched. Example: [-sysin, /w/sysprod900.sas, -log,
     * /w/sysprod900.log] gives "sas -sysin /w/sysprod900.sas -log /w/sysprod900.log".
     */
    private String generateRunContent(final List<String> resourcesList)
    {
        // Add the program 'sas' to the first index:
        resourcesList.add(0, "sas");
        // Quote arguments containing white space:
        List<String> args = Utility.addQuotesToArgsWithSpaces(resourcesList);
        String run = String.join(" ", args);
        return run;
    }

    private void generateVerboseLicensedProduct()
    {
        boolean skipNonWhiteListTables = isSkipNonWhiteListTables();
        String vaMessage = String.format("Skipping VA because not licensed? %s", skipNonWhiteListTables);
        verbose(vaMessage);
    }

    private void generateVerboseRunCommand(final String[] resources)
    {
        List<String> resourcesList = new ArrayList<>(10);
        Collections.addAll(resourcesList, resources);
        String runCommand = generateRunContent(resourcesList);
        String message = String.format("Checking for VA BASE products: %s", runCommand);
        verbose(message);
    }


    private String getContentFromFile(final Path path) throws IOException
    {
        String content;
        try (Stream<String> stream = Files.lines(path, StandardCharsets.ISO_8859_1))
        {
            // Lines are rejoined with the platform separator; a missing log raises IOException,
            // which checkForProduct wraps in ProductLicenseException.
            content = stream.collect(Collectors.joining(System.lineSeparator()));
        }
        return content;
    }

    private File getDirectory()
    {
        IWorkingDirectory workingDirectory = getWorkingDirectory();
        File directory = workingDirectory.get();
        return directory;
    }

    private File getFile(final String product)
    {
        File directory = getDirectory();
        return new File(directory, product);
    }

    private File getLogFile()
    {
        return getFile(SYSPROD900_LOG_FILENAME);
    }

    @Override
    public String[] getResources()
    {
        File sysinFile = getSasFile();
        String sysin = sysinFile.getAbsolutePath();
        File syslogFile = getLogFile();
        String syslog = syslogFile.getAbsolutePath();
        String[] resources = new String[]
        {
                "-sysin", sysin, "-log", syslog
        };
        generateVerboseRunCommand(resources);
        return resources;
    }

    private File getSasFile()
    {
        return getFile(SYSPROD900_SAS_FILENAME);
    }

    private IWorkingDirectory getWorkingDirectory()
    {
        return this.workingDirectory;
    }

    @Override
    public boolean isLicensed(final String filename)
    {
        boolean licensed = isVaLicensed(filename);
        if (!licensed)
        {
            return false;
        }
        return true;
    }

    private boolean isSkipNonWhiteListTables()
    {
        return this.skipNonWhiteListTables;
    }

    private boolean isVaLicensed(final String filename)
    {
        boolean licensed;
        boolean skipNonWhiteListTables = isSkipNonWhiteListTables();
        // Full table: flag true with "va" gives false; flag true with any other name gives true;
        // flag false with "va" gives true; flag false with any other name gives false.
        boolean invalidFilenameManipulation = skipNonWhiteListTables && !"va".equals(filename);
        boolean validFilenameManipulation = !skipNonWhiteListTables && "va".equals(filename);
        if (invalidFilenameManipulation)
        {
            // Without a VA license, every table except VA is allowed:
            licensed = true;
        }
        else if (validFilenameManipulation)
        {
            // With a VA license, the VA table is allowed:
            licensed = true;
        }
        else
        {
            licensed = false;
        }
        return licensed;
    }

    private void setSkipNonWhiteListTables(final boolean skipNonWhiteListTables)
    {
        this.skipNonWhiteListTables = skipNonWhiteListTables;
    }

    private void setWorkingDirectory(final IWorkingDirectory workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }

    private void verbose(final String format, final Object... values)
    {
        ILog log = Utility.getLog();
        String message = String.format(format, values);
        log.verbose(message);
    }

    @Override
    public void verify() throws ProductLicenseException
    {
        // cleanUp sits in finally, so both files are removed even when reading the log fails; if
        // cleanUp itself throws, its exception replaces any from checkForProduct.
        try
        {
            checkForProduct();
        }
        finally
        {
            // Always clean up our files:
            cleanUp();
        }
    }
}
