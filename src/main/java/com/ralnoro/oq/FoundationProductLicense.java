/*
 * Detects which add-on SAS products are licensed by reading the log of a setinit job. The
 * constructor creates the working directory if needed, an empty log file and a program file
 * holding the setinit procedure. getResources returns the -sysin and -log arguments that point a
 * run at those two files. verify then reads the log, sets one skip flag per product from whether
 * its name appears, logs the flags and deletes both files. After that, isLicensed answers from
 * those flags.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IFoundationProductLicense;
import com.ralnoro.oq.api.ILog;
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

public class FoundationProductLicense implements IFoundationProductLicense
{
	private static final String SETINIT_SAS_FILENAME = "setinit.sas";

	private static final String SETINIT_LOG_FILENAME = "setinit.log";

	private static final String SETINIT_PROC_COMMAND = "proc setinit; run;";

	private static final String SAS_ETS = "SAS/ETS";

	private static final String SAS_OR = "SAS/OR";

	private static final String SAS_INSIGHT = "SAS/INSIGHT";

	private IWorkingDirectory workingDirectory;

	/**
	 * These flags stay false until verify runs, so before verify isLicensed reports every product
	 * as licensed.
	 */
	private boolean skipEtsTests;

	private boolean skipOrTests;

	private boolean skipInsightTests;

	/**
	 * Fails with ProductLicenseException if either file cannot be created, including when a file
	 * of that name is already there, since Files.createFile does not overwrite.
	 */
	public FoundationProductLicense(IWorkingDirectory workingDirectory) throws ProductLicenseException
	{
		super();

		Assert.assertIsNotNull(workingDirectory, "workingDirectory");

		// Must come before createFiles, which resolves both file paths through this field.
		setWorkingDirectory(workingDirectory);

		try
		{
			createFiles();
		}
		catch(ProductLicenseException exception)
		{
			String message = String.format("Failed to created an instance of ProductLicense: %s", exception.getMessage());
			throw new ProductLicenseException(message, exception);
		}
	}

	private void appendToFile(Path path, String content) throws IOException
	{
		// A null content, as passed for the log file, leaves the just-created file empty.
		if (content == null)
		{
			return;
		}

		try
		{
			byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			Files.write(path, bytes, StandardOpenOption.CREATE);
		}
		catch (IOException exception)
		{
			String message = String.format("Failed to append to file: %s", exception.getMessage());
			throw new IOException(message, exception);
		}
	}

	private void checkForLicensedProducts() throws ProductLicenseException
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

		// These are plain substring tests on the whole log. A log containing "SAS/ETS" anywhere
		// gives skipEtsTests false and one without it gives true, so an empty log marks all three
		// products as skipped.
		boolean skipEtsTests = !content.contains(SAS_ETS);
		boolean skipInsightTests = !content.contains(SAS_INSIGHT);
		boolean skipOrTests = !content.contains(SAS_OR);

		setSkipEtsTests(skipEtsTests);
		setSkipInsightTests(skipInsightTests);
		setSkipOrTests(skipOrTests);

		generateVerboseLicensedProducts();
	}

	private void cleanUp() throws ProductLicenseException
	{
		File logFile = getLogFile();
		File sasFile = getSasFile();

		deleteFile(logFile);
		deleteFile(sasFile);
	}

	/**
	 * The working directory chain is created first so the file has a parent; createDirectories
	 * succeeds when the directory already exists.
	 */
	private void createFile(File file, String content) throws ProductLicenseException
	{
		File parent = getDirectory();
		Path parentPath = parent.toPath();
		Path filePath = file.toPath();

		try
		{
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
		createFile(sasFile, SETINIT_PROC_COMMAND);
	}

	private void deleteFile(File file) throws ProductLicenseException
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
	 * Inserts "sas" at index 0 of the given list itself, then quotes arguments that contain spaces
	 * and joins them with single spaces. Callers must pass a list they own.
	 */
	private String generateRunContent(List<String> resourcesList)
	{
		resourcesList.add(0, "sas");
		List<String> args = Utility.addQuotesToArgsWithSpaces(resourcesList);

		String run = String.join(" ", args);

		return run;
	}

	private void generateVerboseLicensedProducts()
	{
		boolean skipEts = getSkipEtsTests();
		String etsMessage = String.format("Skipping ETS because not licensed? %s", skipEts);
		verbose(etsMessage);

		boolean skipOr = getSkipOrTests();
		String orMessage = String.format("Skipping OR because not licensed? %s", skipOr);
		verbose(orMessage);

		boolean skipInsight = getSkipInsightTests();
		String insightMessage = String.format("Skipping INSIGHT because not licensed? %s", skipInsight);
		verbose(insightMessage);
	}

	private void generateVerboseRunCommand(String[] resources)
	{
		// The array is copied into a new list so that the insertion of "sas" in generateRunContent
		// does not change the array getResources returns.
		List<String> resourcesList = new ArrayList<String>(10);
		Collections.addAll(resourcesList, resources);

		String runCommand = generateRunContent(resourcesList);

		String message = String.format("Checking setinit for unlicensed products: %s", runCommand);
		verbose(message);
	}

	private String getContentFromFile(Path path) throws IOException
	{
		// ISO-8859-1 maps every byte to a character, so a log holding bytes that are not valid
		// UTF-8 still reads without a malformed-input error. Lines are rejoined with the platform
		// separator.
		try (Stream<String> stream = Files.lines(path, StandardCharsets.ISO_8859_1)) 
		{
		    return stream.collect(Collectors.joining(System.lineSeparator()));
		}
	}

	private File getDirectory()
	{
		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();

		return directory;
	}

	private File getFile(String product)
	{
		File directory = getDirectory();
		File file = new File(directory, product);

		return file;
	}

	private File getLogFile()
	{
		return getFile(SETINIT_LOG_FILENAME);
	}

	@Override
	public String[] getResources()
	{
		File sysinFile = getSasFile();
		String sysin = sysinFile.getAbsolutePath();

		File syslogFile = getLogFile();
		String syslog = syslogFile.getAbsolutePath();

		// Absolute paths keep these arguments valid whatever directory the process is started in.
		String[] resources = new String[] { "-sysin", sysin, "-log", syslog };

		generateVerboseRunCommand(resources);

		return resources;
	}

	private File getSasFile()
	{
		return getFile(SETINIT_SAS_FILENAME);
	}

	private boolean getSkipEtsTests()
	{
		return skipEtsTests;
	}

	private boolean getSkipInsightTests()
	{
		return skipInsightTests;
	}

	private boolean getSkipOrTests()
	{
		return skipOrTests;
	}

	private IWorkingDirectory getWorkingDirectory()
	{
		return workingDirectory;
	}

	/**
	 * Returns true for any product other than exactly "ets" (case-sensitive), so this check
	 * restricts only that one name.
	 */
	private boolean isEtsLicensed(String product)
	{
		if (!"ets".equals(product))
		{
			return true;
		}

		boolean skipEts = getSkipEtsTests();

		if (skipEts)
		{
			return false;
		}

		return true;
	}

	private boolean isInsightLicensed(String product)
	{
		if (!"insight".equals(product))
		{
			return true;
		}

		boolean skipInsight = getSkipInsightTests();

		if (skipInsight)
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean isLicensed(String product)
	{
		// Each helper passes products that are not its own, so only "ets", "insight" and "or" can
		// be refused. Any other name, including null, is reported as licensed.
		if (!isEtsLicensed(product))
		{
			return false;
		}

		if (!isInsightLicensed(product))
		{
			return false;
		}

		if (!isOrLicensed(product))
		{
			return false;
		}

		return true;
	}

	private boolean isOrLicensed(String product)
	{
		if (!"or".equals(product))
		{
			return true;
		}

		boolean skipOr = getSkipOrTests();

		if (skipOr)
		{
			return false;
		}

		return true;
	}

	private void setSkipEtsTests(boolean skipEtsTests)
	{
		this.skipEtsTests = skipEtsTests;
	}

	private void setSkipInsightTests(boolean skipInsightTests)
	{
		this.skipInsightTests = skipInsightTests;
	}

	private void setSkipOrTests(boolean skipOrTests)
	{
		this.skipOrTests = skipOrTests;
	}

	private void setWorkingDirectory(IWorkingDirectory workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	private void verbose(String format, Object ... values)
	{
		ILog log = Utility.getLog();
		String message = String.format(format, values);
		log.verbose(message);
	}

	@Override
	public void verify() throws ProductLicenseException 
	{
		try
		{
			// cleanUp runs in the finally block, so deletion of both files is attempted whether or
			// not the log could be read. A failure from either step is rewrapped with a
			// verify-specific message.
			try
			{
				checkForLicensedProducts();
			}
			finally
			{
				cleanUp();
			}
		}
		catch (ProductLicenseException exception)
		{
			String message = String.format("Failed to verify product license: %s", exception.getMessage());
			throw new ProductLicenseException(message, exception);
		}
	}
}
