/*
 * Defines the sasoq command-line switches with Apache Commons CLI, parses argument arrays and
 * answers typed queries about the result. The constructor builds the full option set once, and
 * setArgs parses arguments into a CommandLine that it stores. Each query about a parsed option
 * reads that stored result. If setArgs has not run, the first query parses an empty argument list:
 * flags then read false and the required tables option fails. Help output lists every option
 * except the four hidden ones. The parsed line and the output-directory default are read and
 * written under the instance's monitor.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.IDestination;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineOptions implements ICommandLineOptions {

	/**
	 * Short names matched by isHidden; these options still parse normally but are left out of the
	 * help text.
	 */
	private static final List<String> HIDDEN_OPTIONS =
		Arrays.asList("no_unique_dir", "no_display", "config", "no_report");
	
	/**
	 * Parsed result, null until setArgs runs or the first query lazily parses an empty argument
	 * list.
	 */
	private CommandLine commandLine;
	private Options options;
	/**
	 * Fallback output directory text used by getOutDirOption when -outdir is absent; getOutDir
	 * turns null into ".".
	 */
	private String outDir;

	public CommandLineOptions() {
		// Only the option definitions are built here; parsing waits for setArgs or the first
		// query.
		Options options = createOptions();
		setOptions(options);
	}

	private void addConfigOptionTo(Options options) {
		Option option =
			Option
					.builder("config")
					.desc("<path> is taken as the location of sas config file.")
					.hasArg(true)
					.build();
		// Typing the option as File makes getParsedOptionValue in getFileOption return a File
		// rather than a String.
		option.setType(File.class);
		options.addOption(option);
	}

	private void addHelpOptionTo(Options options) {
		Option option =
			Option
					.builder("h")
					.longOpt("help")
					.desc("prints this usage message.")
					.build();
		options.addOption(option);
	}

	private void addNoDisplayTo(Options options) {
		Option option =
			Option
					.builder("no_display")
					.desc("launches SAS without gui.")
					.build();
		options.addOption(option);
	}

	private void addNoReportsTo(Options options) {
		Option option =
			Option
				.builder("no_report")
					.desc("ommits final reports.")
					.build();
		options.addOption(option);
	}

	private void addNoUniqueDirTo(Options options) {
		Option option =
			Option
					.builder("no_unique_dir")
					.desc("uses non-unique directory.")
					.build();
		options.addOption(option);
	}

	private void addOutDirOptionTo(Options options) {
		Option option =
			Option
					.builder("outdir")
					.argName("path")
					.desc("<path> is taken as the location where all output files will be written. Defaults to the current directory.")
					.hasArg(true)
					.build();
		// Typed as File for the same reason as config.
		option.setType(File.class);
		options.addOption(option);
	}

	private void addQuietOptionTo(Options options) {
		Option option =
			Option
					.builder("quiet")
					.desc("suppresses non-error messages.")
					.build();
		options.addOption(option);
	}

	private void addSasRootOptionTo(Options options) {
		Option option =
			Option
					.builder("sasroot")
					.argName("path")
					.desc("<path> is taken as the root of the SAS System installation.  Default value is calculated from location of sasoq.  Assuming <SASROOT>/sastest/sasoq.")
					.hasArg(true)
					.build();
		// Typed as File so getSasRootOption gets a File back from getFileOption.
		option.setType(File.class);
		options.addOption(option);
	}

	private void addTablesOptionTo(Options options) {
		// hasArgs accepts any number of values after -tables, each a table_spec, and
		// getOptionValues returns them all together.
		Option option =
			Option
				.builder("tables")
					.argName("table_spec")
					.hasArgs()
					.desc("required. <table_spec> is a tuple defined as <tablename>:<prod-dir>, where tablename is the name of the test table file (.tab) and prod-dir is the subdirectory under the top-level testware path where the specific testware is found.  The SAS System separates its testware by product. '*' can be used at the tablename to designate that all test tables (.tab files) under the specified prod-dir should be executed.")
					.build();
		options.addOption(option);
	}

	/**
	 * No type is set, so getTestwareOption reads this value as a plain String.
	 */
	private void addTestwareOptionTo(Options options) {
		Option option =
			Option
					.builder("testware")
					.argName("path")
					.desc("<path> is taken as the location of the testware (test tables, .sas source files, etc...) Defaults to the testware installed by the SAS System installation.")
					.hasArg(true)
					.build();
		options.addOption(option);
	}

	private void addVerboseOptionTo(Options options) {
		Option option =
			Option
					.builder("verbose")
					.desc("prints extra information during execution.")
					.build();
		options.addOption(option);
	}

	/**
	 * Parses against the full option set, hidden ones included; a ParseException such as an
	 * unknown option or a missing argument is rewrapped with its message.
	 */
	private CommandLine createCommandLine(
		String... args)
		throws CommandLineOptionsException {
		CommandLineParser parser = new DefaultParser();
		Options options = getOptions();
		try {
			return parser.parse(options, args);
		} catch (ParseException exception) {
			String errorMsg = exception.getMessage();
			String message =
				String.format("Failed to parse command line arguments: %s",
					errorMsg);
			throw new CommandLineOptionsException(message, exception);
		}
	}

	private Options createOptions() {
		Options options = new Options();

		addConfigOptionTo(options);
		addHelpOptionTo(options);
		addNoDisplayTo(options);
		addNoReportsTo(options);
		addNoUniqueDirTo(options);
		addOutDirOptionTo(options);
		addQuietOptionTo(options);
		addSasRootOptionTo(options);
		addTablesOptionTo(options);
		addTestwareOptionTo(options);
		addVerboseOptionTo(options);

		return options;
	}

	/**
	 * A null destination is rejected by the assert; usage is printed under the command name sasoq,
	 * listing only the visible options.
	 */
	public void displayHelpOn(
		IDestination destination) {
		Assert.assertIsNotNull(destination, "destination");
		PrintWriter writer = destination.getPrintWriter();
		Options options = getHelpOptions();
		Utility.displayHelpOn("sasoq", writer, options);
	}

	/**
	 * Check and store run under one lock, so concurrent first calls parse at most once; queries
	 * made before setArgs see a command line with no options.
	 */
	private CommandLine getCommandLine()
		throws CommandLineOptionsException {
		synchronized (this) {
			if (this.commandLine == null) {
				CommandLine newCommandLine = createCommandLine();
				setCommandLine(newCommandLine);
			}
			return this.commandLine;
		}
	}

	/**
	 * Returns null when -config is absent; otherwise the raw value, made into a File, serves as
	 * the fallback if the typed lookup yields null.
	 */
	public File getConfigOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();

		String option = commandLine.getOptionValue("config");
		if (option == null) {
			return null;
		}
		File configFile = new File(option);

		File fileOption = getFileOption("config", configFile);
		return fileOption;
	}

	/**
	 * Returns the value converted by the option's File type, or defaultFile when the option was
	 * not given; a failed conversion becomes CommandLineOptionsException.
	 */
	private File getFileOption(
		String option,
		File defaultFile)
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		try {
			File file = (File) commandLine.getParsedOptionValue(option);
			if (file == null) {
				file = defaultFile;
			}
			return file;
		} catch (ParseException exception) {
			String message =
				String.format("Failed to get the file option \"%s\"", option);
			throw new CommandLineOptionsException(message, exception);
		}
	}

	/**
	 * Builds a separate Options holding only the non-hidden options, so the set used for parsing
	 * is left unchanged.
	 */
	private Options getHelpOptions() {
		Options helpOptions = new Options();

		Options options = getOptions();
		Collection<Option> all = options.getOptions();
		for (Option option : all) {
			if (isHidden(option)) {
				continue;
			}
			helpOptions.addOption(option);
		}

		return helpOptions;
	}

	private Options getOptions() {
		return this.options;
	}

	/**
	 * When neither setOutDir nor setDefaultOutDir supplied a value, "." is stored and returned,
	 * meaning the current directory.
	 */
	public String getOutDir() {
		synchronized (this) {
			if (this.outDir == null) {
				this.outDir = ".";
			}
			return this.outDir;
		}
	}

	/**
	 * Example: with no -outdir and no default set, the result is new File(".").
	 */
	public File getOutDirOption()
		throws CommandLineOptionsException {
		String outDir = getOutDir();
		File defaultFile = new File(outDir);
		return getFileOption("outdir", defaultFile);
	}

	/**
	 * getOptionValues gives null when the option was not given, and that case becomes an error
	 * naming it; "-tables a.tab:base" yields [a.tab:base].
	 */
	private List<String> getRequiredOptionValues(String option)
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();

		String[] values = commandLine.getOptionValues(option);
		if (values != null) {
			return Arrays.asList(values);
		}

		String message = String.format("The argument %s is required.", option);
		throw new CommandLineOptionsException(message);
	}

	public File getSasRootOption()
		throws CommandLineOptionsException {
		// Without -sasroot, ".." is used, the parent of the process's current directory.
		File defaultFile = new File("..");
		return getFileOption("sasroot", defaultFile);
	}

	public Collection<String> getTablesOption()
		throws CommandLineOptionsException {
		Collection<String> tablesOption = getRequiredOptionValues("tables");
		return tablesOption;
	}

	/**
	 * Returns the raw string, or "." when -testware is absent.
	 */
	public String getTestwareOption()
		throws CommandLineOptionsException {
		String defaultValue = ".";
		CommandLine commandLine = getCommandLine();
		return commandLine.getOptionValue("testware", defaultValue);
	}

	public boolean hasConfigOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("config");
	}

	public boolean hasHelpOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("h");
	}

	public boolean hasNoDisplayOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("no_display");
	}

	public boolean hasNoReportsOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("no_report");
	}

	/**
	 * Unlike most flag checks here, a parse failure is swallowed and read as the flag being
	 * absent.
	 */
	public boolean hasNoUniqueDirOption() {
		try {
			CommandLine commandLine = getCommandLine();
			return commandLine.hasOption("no_unique_dir");
		} catch (CommandLineOptionsException e) {
			return false;
		}
	}

	/**
	 * A parse failure is also read here as the option being absent.
	 */
	public boolean hasOutDirOption() {
		try {
			CommandLine commandLine = getCommandLine();
			return commandLine.hasOption("outdir");
		} catch (CommandLineOptionsException e) {
			return false;
		}
	}

	public boolean hasQuietOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("quiet");
	}

	public boolean hasVerboseOption()
		throws CommandLineOptionsException {
		CommandLine commandLine = getCommandLine();
		return commandLine.hasOption("verbose");
	}

	/**
	 * Matches on the short name only, which is the only name each hidden option has.
	 */
	private boolean isHidden(
		Option option) {
		String opt = option.getOpt();
		return HIDDEN_OPTIONS.contains(opt);
	}

	/**
	 * Parses at once and replaces any earlier result, so parse errors surface here; if parsing
	 * throws, the previous result stays in place.
	 */
	public void setArgs(
		String... args)
		throws CommandLineOptionsException {
		CommandLine line = createCommandLine(args);
		setCommandLine(line);
	}

	private void setCommandLine(
		CommandLine commandLine) {
		synchronized (this) {
			this.commandLine = commandLine;
		}
	}

	/**
	 * Same effect as setOutDir; the value only matters when -outdir is not given.
	 */
	public void setDefaultOutDir(String outDir) {
		setOutDir(outDir);	
	}

	private void setOptions(
		Options options) {
		this.options = options;
	}
	
	public void setOutDir(String outDir) {
		synchronized (this) {
			this.outDir = outDir;
		}
	}

}
