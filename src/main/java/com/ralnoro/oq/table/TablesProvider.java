/*
 * Finds the table files chosen by the tables option, reads each licensed one, and builds one Table
 * per test entry in it. get first expands a "*" folder into every directory under testware. It
 * then expands each spec's name against the .tab files in that folder. Each licensed file is
 * flattened to one line, and its &set(key:value) is substituted into the &test entries. The
 * entries are stored under keys "test|folder/table", which later give each Table its test name,
 * product, table name, output directory and data file under the working directory.
 */
package com.ralnoro.oq.table;

import com.ralnoro.oq.CommandLineOptionsException;
import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.ILog;
import com.ralnoro.oq.api.IProductLicenseProvider;
import com.ralnoro.oq.api.ITable;
import com.ralnoro.oq.api.ITablesProvider;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.FileUtility;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TablesProvider implements ITablesProvider {

	/**
	 * Group 1 is the body of an &set(...) that comes directly before &test; the leading greedy .*
	 * means the last such &set in the content is taken.
	 */
	private static final Pattern SET_PATTERN = Pattern.compile(".*&set\\s?+\\(\\s?+(.*?)\\s?+\\)\\s?+&test.*");
	/**
	 * Group 2 runs from an &test that follows the last &set(...) to the end of the content, or
	 * from the &test after a leading whitespace-bounded block comment.
	 */
	private static final Pattern TEST_PATTERN = Pattern.compile("(.*&set.*?\\)\\s+|\\s+/\\*.*\\*/\\s+)(&test.*)+");
	private static final String WILDCARD = "*";
	private ICommandLineOptions commandLineOptions;
	private IProductLicenseProvider productLicenseProvider;
	private IWorkingDirectory workingDirectory;

	public TablesProvider(
		ICommandLineOptions commandLineOptions,
		IWorkingDirectory workingDirectory,
		IProductLicenseProvider productLicenseProvider) {

		Assert.assertIsNotNull(commandLineOptions, "commandLineOptions");
		Assert.assertIsNotNull(workingDirectory, "workingDirectory");
		Assert.assertIsNotNull(productLicenseProvider, "productLicenseProvider");

		setCommandLineOptions(commandLineOptions);
		setWorkingDirectory(workingDirectory);
		setProductLicenseProvider(productLicenseProvider);
	}

	/**
	 * The first entry for a key wins; later duplicates and lines without the separator are
	 * ignored, and limit 2 keeps any further separators inside the value.
	 */
	private void addToMap(Map<String, String> map, String line, String separator) {
		String[] split = line.split(separator, 2);
		if (split.length != 2) {
			return;
		}
		String key = split[0];
		String value = split[1];
		boolean exists = map.containsKey(key);
		if (exists) {
			return;
		}
		map.put(key, value);
	}

	/**
	 * Same as above, but the key is "test|relativePath", e.g. "t1|base/tab1" with the platform
	 * separator, which the to* methods later split on '|'.
	 */
	private void addToMap(Map<String, String> map, String line, String separator, File relativePath) {
		String[] split = line.split(separator, 2);
		if (split.length != 2) {
			return;
		}
		String key = String.format("%s|%s", split[0], relativePath);
		String value = split[1];
		boolean exists = map.containsKey(key);
		if (exists) {
			return;
		}
		map.put(key, value);
	}

	private Collection<TableSpec> collectExpandedDirectoryNameTableSpecs() throws CommandLineOptionsException {

		// File.list returns null when testware cannot be listed as a directory; then no spec is
		// produced at all, even for options without a wildcard.
		String[] directoryNames = getDirectoryNames();
		if (directoryNames == null) {
			return Collections.emptySet();
		}
		Collection<String> options = getOptions();
		int size = options.size();
		int capacity = size * 50;
		Collection<TableSpec> result = new HashSet<TableSpec>(capacity);
		String testware = getTestware();

		for (String option : options) {
			try {
				TableSpec tableSpec = TableSpec.valueOf(testware, option);
				String folder = tableSpec.getFolder();
				// A concrete folder is kept as is; "*" becomes one spec per directory directly
				// under testware, keeping the name, which may itself be "*".
				if (!WILDCARD.equals(folder)) {
					result.add(tableSpec);
				} else {
					String name = tableSpec.getName();
					for (String directoryName : directoryNames) {
						TableSpec newTableSpec = new TableSpec(testware, name, directoryName);
						result.add(newTableSpec);
					}
				}
			} catch (TableSpecException exception) {
				ILog log = Utility.getLog();
				log.error("Failed to create TableSpec.", exception);
			}
		}
		return result;
	}

	private Collection<TableSpec> collectExpandedFilenameTableSpecs(Collection<TableSpec> tableSpecs)
		throws CommandLineOptionsException, TablesProviderException {

		int capacity = tableSpecs.size();
		int size = Utility.calculateHashedCollectionSizeEstimate(capacity);
		String testware = getTestware();
		Collection<TableSpec> result = new HashSet<TableSpec>(size);

		for (TableSpec tableSpec : tableSpecs) {
			String folder = tableSpec.getFolder();
			File dir = new File(testware, folder);
			FilenameFilter filter = createTableFileFilter(tableSpec);
			// listFiles returns null when testware/folder is missing or unreadable; the error
			// reports the file that tableSpec.getFile names.
			File[] files = dir.listFiles(filter);
			if (files == null) {
				File file = tableSpec.getFile();
				String message = String.format("Cannot locate the following file: %s", file);
				throw new TablesProviderException(message);
			}
			// Each matching file becomes a spec named by its basename, so a "*" name is replaced
			// by the real table names.
			Collection<TableSpec> expandedTableSpecs = toTableSpecs(files, testware, folder);
			result.addAll(expandedTableSpecs);
		}
		return result;
	}

	private File createDirectory(String path, String name) {
		// Created under the working directory at folder/table, the same place toOutputPath later
		// resolves for this table's tests.
		File parent = toFile(path);
		File directory = new File(parent, name);
		directory.mkdirs();
		return directory;
	}
	
	private void createSetMap(String line, Map<String, String> setMap) {
		Matcher matcher = SET_PATTERN.matcher(line);
		boolean match = matcher.matches();
		if (!match) {
			return;
		}
		// E.g. "&set(ver : 9.4) &test ..." gives "ver : 9.4", which the split pattern turns into
		// key "ver" and value "9.4".
		String set = matcher.replaceAll("$1");
		String splitPattern = "\\s?+:\\s?+";
		addToMap(setMap, set, splitPattern);
	}

	private ITable createTable(String key, String value) throws CommandLineOptionsException, TableException {

		String testware = getTestware();
		String outputPath = toOutputPath(key);
		String dataPath = toDataPath(key);
		String test = toTest(key);
		String product = toProduct(key);
		String name = toTableName(key);
		ITable table = new Table(testware, value, outputPath, dataPath, test, product, name);
		return table;
	}

	private FilenameFilter createTableFileFilter(TableSpec tableSpec) {

		// Directories and names failing the tab extension filter are rejected first; a "*" spec
		// name then accepts every remaining file, otherwise only name.tab passes.
		FilenameFilter filter = (File directory, String name) -> {
			
			FilenameFilter directoryFilenameFilter = FileUtility.createDirectoryFilter();
			if (directoryFilenameFilter.accept(directory, name)) {
				return false;
			}
			FilenameFilter filenameExtensionFilter = FileUtility.createFilenameExtensionFilter(TableSpec.EXTENSION);
			if (!filenameExtensionFilter.accept(directory, name)) {
				return false;
			}
			String specName = tableSpec.getName();
			if (WILDCARD.equals(specName)) {
				return true;
			}
			String filename = String.format("%s.%s", specName, TableSpec.EXTENSION);
			FilenameFilter filenameFilter = FileUtility.createFilenameFilter(filename);
			return filenameFilter.accept(directory, name);
		};
		return filter;
	}

	private void createTestMap(String line, Map<String, String> setMap, Map<String, String> testMap, File relativePath) {
		Matcher matcher = TEST_PATTERN.matcher(line);
		boolean match = matcher.matches();
		if (!match) {
			return;
		}
		// Whitespace is collapsed to single spaces, so splitting on " &test " separates the
		// entries, e.g. "t1 &rc(0) &test t2 &rc(4)" gives "t1 &rc(0)" and "t2 &rc(4)".
		String test = createTestString(line, TEST_PATTERN);
		String[] testArray = test.split("\\s+&test\\s+", -1);
		for (String value : testArray) {
			String updatedValue = substituteSet(setMap, value);
			// The first space divides the test name from its section: "t1 &rc(0)" maps key
			// t1|folder/table to "&rc(0)".
			addToMap(testMap, updatedValue, " ", relativePath);
		}
	}

	private String createTestString(String line, Pattern pattern) {

		// Keeps group 2, collapses whitespace runs to one space and drops the leading &test
		// keyword.
		String test = pattern.matcher(line).replaceAll("$2");
		test = test.replaceAll("\\s+", " ");
		test = test.replaceAll("^&test", "");
		String stripped = test.trim();
		return stripped;
	}

	@Override
	public List<ITable> get() throws TablesProviderException {

		IProductLicenseProvider productLicenseProvider = getProductLicenseProvider();
		try {
			Collection<TableSpec> specs = collectExpandedDirectoryNameTableSpecs();
			specs = collectExpandedFilenameTableSpecs(specs);
			int capacity = specs.size();
			int size = Utility.calculateHashedCollectionSizeEstimate(capacity);
			// LinkedHashMap keeps tests in load order, which becomes the order of the returned
			// tables; file order follows the HashSet of specs, which is unspecified.
			Map<String, String> testMap = new LinkedHashMap<String, String>(size);
			for (TableSpec tableSpec : specs) {
				String folder = tableSpec.getFolder();
				String filename = tableSpec.getName();
				// Unlicensed folder/table pairs are skipped before any directory is created or
				// file read.
				if (!productLicenseProvider.isLicensed(folder, filename)) {
					continue;
				}
				File file = tableSpec.getFile();
				createDirectory(folder, filename);
				File relative = new File(folder, filename);
				load(file, testMap, relative);
			}
			List<ITable> tables = getTables(testMap);
			return tables;
		} catch (CommandLineOptionsException | TableSpecException | TableException exception) {
			String message = String.format("Failed to get tables: %s", exception.getMessage());
			throw new TablesProviderException(message, exception);
		}
	}

	private ICommandLineOptions getCommandLineOptions() {
		return commandLineOptions;
	}

	private String getContent(File file) throws IOException {
		URI uri = file.toURI();
		Path path = Paths.get(uri);
		byte[] fileBytes = Files.readAllBytes(path);
		// Decoded with the platform default charset; line breaks are then deleted so the regexes,
		// whose '.' does not match line terminators, see the whole file as one line.
		String content = new String(fileBytes);
		String pattern = "[\\r\\n]+";
		String replace = content.replaceAll(pattern, "");
		return replace;
	}

	private String[] getDirectoryNames() throws CommandLineOptionsException {

		String testware = getTestware();
		File dir = new File(testware);
		FilenameFilter filter = FileUtility.createDirectoryFilter();
		String[] directoryNames = dir.list(filter);
		return directoryNames;
	}

	private Collection<String> getOptions() throws CommandLineOptionsException {
		ICommandLineOptions commandLineOptions = getCommandLineOptions();
		return commandLineOptions.getTablesOption();
	}

	private IProductLicenseProvider getProductLicenseProvider() {
		return productLicenseProvider;
	}

	private List<ITable> getTables(Map<String, String> testMap) throws TableException, CommandLineOptionsException {

		int size = testMap.size();
		List<ITable> tables = new ArrayList<ITable>(size);
		for (Map.Entry<String, String> entry : testMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			ITable table = createTable(key, value);
			tables.add(table);
		}
		return tables;
	}

	private String getTestware() throws CommandLineOptionsException {

		ICommandLineOptions options = getCommandLineOptions();
		return options.getTestwareOption();
	}

	private IWorkingDirectory getWorkingDirectory() {
		return workingDirectory;
	}

	private void load(File file, Map<String, String> testMap, File relativePath)
		throws TableSpecException {
		
		try {
			parseFile(file, testMap, relativePath);
		} catch (IOException exception) {
			String message = String.format("Failed to load file: %s", file);
			throw new TableSpecException(message, exception);
		}
	}

	private void parseFile(File file, Map<String, String> testMap, File relativePath) throws IOException {

		String content = getContent(file);
		int size = 5;
		// A fresh set map per file, so &set values never carry over to another table file.
		Map<String, String> setMap = new HashMap<String, String>(size);
		createSetMap(content, setMap);
		createTestMap(content, setMap, testMap, relativePath);
	}

	private void setCommandLineOptions(ICommandLineOptions commandLineOptions) {
		this.commandLineOptions = commandLineOptions;
	}

	private void setProductLicenseProvider(IProductLicenseProvider productLicenseProvider) {
		this.productLicenseProvider = productLicenseProvider;
	}

	private void setWorkingDirectory(IWorkingDirectory workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	private String substituteSet(Map<String, String> setMap, String test) {
		// Replaces every occurrence of "@key" with its value but stops after the first key found,
		// e.g. {ver=9.4} turns "t1 run @ver" into "t1 run 9.4".
		for (Map.Entry<String, String> entry : setMap.entrySet()) {
			String key = entry.getKey();
			key = String.format("@%s", key);
			String value = entry.getValue();
			boolean exists = test.contains(key);
			if (!exists) {
				continue;
			}
			String replaced = test.replace(key, value);
			return replaced;
		}
		return test;
	}

	private String toDataPath(String key) {
		String[] path = key.split("\\|");
		// Keys not of the form test|path fall back to "."; the other to* methods fall back to
		// "unknown".
		if (path.length != 2) {
			return ".";
		}
		File file = new File(path[1]);
		String parent = FileUtility.toParentName(file);
		String relativePath = String.format("Data/%s/%s.xml", parent, path[0]);
		File outputDirectory = toFile(relativePath);
		return outputDirectory.getAbsolutePath();
	}

	private File toFile(String path) {
		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();
		File parent = new File(directory, path);
		return parent;
	}

	private String toOutputPath(String key) {
		String[] path = key.split("\\|");
		if (path.length != 2) {
			return ".";
		}
		String relativePath = path[1];
		File outputDirectory = toFile(relativePath);
		return outputDirectory.getAbsolutePath();
	}

	private String toProduct(String key) {
		String[] path = key.split("\\|");
		if (path.length != 2) {
			return "unknown";
		}
		File file = new File(path[1]);
		String product = FileUtility.toParentName(file);
		return product;
	}

	private String toTableName(String key) {
		String[] path = key.split("\\|");
		if (path.length != 2) {
			return "unknown";
		}
		File file = new File(path[1]);
		String name = file.getName();
		return name;
	}

	private Collection<TableSpec> toTableSpecs(File[] files, String path, String folder) {
		if (files == null) {
			return Collections.emptyList();
		}
		Collection<TableSpec> results = new ArrayList<TableSpec>(files.length);
		for (File file : files) {
			String basename = FileUtility.toBasename(file);
			TableSpec tableSpec = new TableSpec(path, basename, folder);
			results.add(tableSpec);
		}
		return results;
	}

	private String toTest(String key) {
		String[] path = key.split("\\|");
		if (path.length != 2) {
			return "unknown";
		}
		return path[0];
	}

}
