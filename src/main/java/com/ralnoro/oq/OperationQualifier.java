/*
 * Runs the qualification sequence: a license step through the provider, one launch per test table
 * with log and XML output for each, then an optional final report. All six collaborators are
 * injected by setters and fetched through non-null assertions, so each must be set before run; the
 * working directory is needed only when a final report is produced. A non-zero license rc is
 * returned as is, and any checked exception prints its stack trace and yields RC_FAILURE.
 * Otherwise the final report's rc is returned, or RC_SUCCESS when there is no report.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IFinalReports;
import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.api.ILog;
import com.ralnoro.oq.api.IOperationQualifier;
import com.ralnoro.oq.api.IOutput;
import com.ralnoro.oq.api.IProductLicenseProvider;
import com.ralnoro.oq.api.ITable;
import com.ralnoro.oq.api.ITablesProvider;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.api.IXmlGenerator;
import com.ralnoro.oq.table.TablesProviderException;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OperationQualifier implements IOperationQualifier
{
	private IFinalReports finalReports;

	private ILauncher launcher;

	private IProductLicenseProvider productLicenseProvider;

	private ITablesProvider tablesProvider;

	private IWorkingDirectory workingDirectory;

	private IXmlGenerator xmlGenerator;

	private int generateFinalReport() throws LauncherException, FinalReportsException
	{
		IFinalReports finalReports = getFinalReports();

		if (finalReports.noReport()) 
		{
			return RC_SUCCESS;
		}

		output("Generating final reports...");

		String[] finalReportsArgs = finalReports.getResources();

		// Uses the field directly, which runSas has already checked through getLauncher. The
		// report file locations are printed whatever rc this launch returns.
		int rc = launcher.launch(finalReportsArgs);

		generateReportOutput();

		return rc;
	}

	private void generateOutputFileLocation(File file)
	{
		String filePath = file.getAbsolutePath();
		String message = String.format("  %s", filePath);

		// Passing the path as an argument rather than as the format keeps a '%' in a path from
		// being read as a format specifier.
		output("%s", message);
	}

	private void generateReportOutput()
	{
		output("The final report has been generated in PDF format and HTML.");

		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();

		File sasoqpdf = new File(directory, "sasoq.pdf");
		generateOutputFileLocation(sasoqpdf);

		File sasoqhtm = new File(directory, "sasoq.htm");
		generateOutputFileLocation(sasoqhtm);
	}

	private String generateRunContent(List<String> extraArgs)
	{
		// Mutates the caller's list; generateVerboseRunCommand passes a fresh copy so the Output's
		// list is untouched.
		extraArgs.add(0, "sas");
		List<String> args = Utility.addQuotesToArgsWithSpaces(extraArgs);
		String run = String.join(" ", args);

		return run;
	}

	private void generateTestOutput(int actualrc, IOutput output) 
	{
		String message = output.toMessage();
		output("%s", message);

		generateVerboseTestOutput(output, actualrc);
	}

	private void generateVerboseReturnCode(IOutput output, int actualrc)
	{
		int returnCode = output.getReturnCode();

		String message = String.format("sasoq: The command returned the proper value (%s).", returnCode);

		// Example: an expected code of 0 and an actual rc of 2 give the failure text naming both
		// values; equal codes keep the success text.
		if (output.getReturnCode() != actualrc)
		{
			message = String.format("sasoq: The command failed to return the proper value. Expected %s, actual RC was %s.", 
					returnCode, actualrc);
		}

		verbose("%s", message);
	}

	private void generateVerboseRunCommand(IOutput output)
	{
		List<String> args = new ArrayList<String>(output.getExtraArgs());
		String runCommand = generateRunContent(args);
		String message = String.format("Running: %s", runCommand);

		verbose("%s", message);
	}

	private void generateVerboseTestOutput(IOutput output, int actualrc)
	{
		generateVerboseRunCommand(output);
		generateVerboseReturnCode(output, actualrc);

		verbose("Processing Results:");
	}

	private void generateXml(ILauncher launcher,
		                 ITablesProvider provider,
		                 IXmlGenerator xmlGenerator) throws XmlGeneratorException, LauncherException, TablesProviderException 
	{
		// The index XML is written before any table runs. Each table's actual rc reaches only the
		// log and its test XML, never the return value. An exception from any launch stops the
		// remaining tables.
		xmlGenerator.generateIndexXml();
		List<ITable> tables = provider.get();

		for (ITable table : tables) 
		{
			String[] arguments = table.toArguments();
			int actualrc = launcher.launch(arguments);
			IOutput output = table.toOutput();

			generateTestOutput(actualrc, output);
			xmlGenerator.generateTestXml(actualrc, output);
		}
	}

	/**
	 * Each getter asserts that its field is non-null, so a missing setter call surfaces when run
	 * first needs that collaborator.
	 */
	private IFinalReports getFinalReports()
	{
		return Assert.getNotNullValue(finalReports, "finalReports");
	}

	private ILauncher getLauncher()
	{
		return Assert.getNotNullValue(launcher, "launcher");
	}

	private IProductLicenseProvider getProductLicenseProvider()
	{
		return Assert.getNotNullValue(productLicenseProvider, "productLicenseProvider");
	}

	private ITablesProvider getTablesProvider()
	{
		return Assert.getNotNullValue(tablesProvider, "tablesProvider");
	}

	private IWorkingDirectory getWorkingDirectory()
	{
		return Assert.getNotNullValue(workingDirectory, "workingDirectory");
	}

	private IXmlGenerator getXmlGenerator()
	{
		return Assert.getNotNullValue(xmlGenerator, "xmlGenerator");
	}

	private void output(String format, Object ... values)
	{
		ILog log = Utility.getLog();
		String message = String.format(format, values);
		log.output(message);
	}

	@Override
	public int run()
	{
		return runSas();
	}

	private int runSas()
	{
		IProductLicenseProvider productLicenseProvider = getProductLicenseProvider();
		ILauncher launcher = getLauncher();

		try
		{
			int rc = productLicenseProvider.launchWith(launcher);

			// A non-zero rc from the license step skips all tables and the final report and
			// becomes the overall result.
			if (rc != 0) 
			{
				return rc;
			}
		}
		catch (LauncherException | ProductLicenseException exception) 
		{
			exception.printStackTrace();

			return RC_FAILURE;
		}

		ITablesProvider tablesProvider = getTablesProvider();
		IXmlGenerator xmlGenerator = getXmlGenerator();

		try
		{
			generateXml(launcher, tablesProvider, xmlGenerator);

			final int rc = generateFinalReport();

			return rc;
		}
		catch(XmlGeneratorException | FinalReportsException | TablesProviderException | LauncherException exception)
		{
			exception.printStackTrace();

			return RC_FAILURE;
		}
	}

	/**
	 * The setters store values unchecked; a null is caught only when the matching getter is used.
	 */
	public void setFinalReports(IFinalReports finalReports)
	{
		this.finalReports = finalReports;
	}

	public void setLauncher(ILauncher launcher)
	{
		this.launcher = launcher;
	}

	public void setProductLicenseProvider(IProductLicenseProvider productLicenseProvider)
	{
		this.productLicenseProvider = productLicenseProvider;
	}

	public void setTablesProvider(ITablesProvider tablesProvider)
	{
		this.tablesProvider = tablesProvider;
	}

	public void setWorkingDirectory(IWorkingDirectory workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	public void setXmlGenerator(IXmlGenerator xmlGenerator)
	{
		this.xmlGenerator = xmlGenerator;
	}

	private void verbose(String format, Object ... values)
	{
		ILog log = Utility.getLog();
		String message = String.format(format, values);
		log.verbose(message);
	}
}
