/*
 * Turns one test entry's text from a table file into command-line arguments and an output
 * description for that test. The constructor stores the fixed context first: the testware root,
 * the output and data paths, the test, the product and the table name. Then parseTestSection reads
 * the return code from &rc(n). It resolves the sysin and autoexec &infile(ext:file:folder)
 * references to absolute files, and keeps the words after the autoexec reference as extra
 * arguments. toArguments and toOutput only read these parsed fields.
 */
package com.ralnoro.oq.table;

import com.ralnoro.oq.Output;
import com.ralnoro.oq.api.IOutput;
import com.ralnoro.oq.api.ITable;
import com.ralnoro.oq.util.Assert;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Table implements ITable {

	/**
	 * Each pattern is used with matches(), so it must cover the whole section; replaceAll("$1")
	 * then turns the entire input into group 1 alone.
	 */
	private static final Pattern RC_PATTERN = Pattern.compile(".*&rc\\(([0-9]+)\\).*");
	private static final Pattern AUTOEXEC_PATTERN = Pattern.compile(".*autoexec\\s+(&infile\\(.*?\\)).*");
	private static final Pattern SYSIN_PATTERN = Pattern.compile(".*sysin\\s+(&infile\\(.*?\\)).*");
	private static final Pattern INFILE_PATTERN = Pattern.compile(".*?&infile.*?\\((.*?)\\).*");
	/**
	 * Group 1 is the text after the autoexec &infile(...) closing parenthesis up to the next ')',
	 * e.g. "autoexec &infile(::) -a -b)" gives "-a -b".
	 */
	private static final Pattern EXTRA_ARGS_PATTERN = Pattern.compile(".*autoexec\\s+&infile.*?\\)\\s*(.*?)\\).*");
	private static final String COLON = ":";
	/**
	 * Positions in the colon-split &infile argument: extension, then filename, then folder.
	 */
	private static final int EXTENSION_INDEX = 0;
	private static final int FILENAME_INDEX = 1;
	private static final int FOLDER_INDEX = 2;
	private String autoexec;
	private String dataPath;
	private List<String> extraArgs;
	private String name;
	private String outputPath;
	private String product;
	/**
	 * -1 when the section has no &rc(n).
	 */
	private int returnCode;
	private String sysin;
	private String test;
	private String testware;

	public Table(String testware, String testSection, String outputPath, String dataPath, String test, String product, String name)
		throws TableException {

		Assert.assertIsNotNull(testSection, "testSection");
		Assert.assertIsNotNull(testware, "testware");
		Assert.assertIsNotNull(outputPath, "outputPath");
		Assert.assertIsNotNull(dataPath, "dataPath");
		Assert.assertIsNotNull(test, "test");
		Assert.assertIsNotNull(product, "product");
		Assert.assertIsNotNull(name, "name");

		setTestware(testware);
		setOutputPath(outputPath);
		setDataPath(dataPath);
		setTest(test);
		setProduct(product);
		setName(name);
		// Must follow the setters above, because infile resolution reads testware, test and
		// product.
		parseTestSection(testSection);
	}

	/**
	 * Works on a copy, so the stored list is not changed here; two inserts at index 0 leave
	 * "-outputPath" before the path.
	 */
	private List<String> addOutputPath(List<String> extraArgs) {
		List<String> args = new ArrayList<String>(extraArgs);
		String outputPath = getOutputPath();
		args.add(0, outputPath);
		args.add(0, "-outputPath");
		return args;
	}

	/**
	 * Inserts at the front in reverse order, giving -sysin, sysin, -autoexec, autoexec, then the
	 * extra words. The stored list itself is modified, so toOutput called afterwards passes these
	 * entries on too.
	 */
	private List<String> addToResources(String sysin, String autoexec) {
		List<String> extraArgs = getExtraArgs();
		extraArgs.add(0, autoexec);
		extraArgs.add(0, "-autoexec");
		extraArgs.add(0, sysin);
		extraArgs.add(0, "-sysin");
		return extraArgs;
	}

	private String getAutoexec() {
		return autoexec;
	}

	private String getDataPath() {
		return dataPath;
	}

	private String getExtension(String[] parts) {
		String extension = parts[EXTENSION_INDEX];
		if (extension.isEmpty()) {
			extension = "sas";
		}
		return extension;
	}

	private List<String> getExtraArgs() {
		return extraArgs;
	}

	/**
	 * Builds testware/folder/filename.extension with each empty part defaulted: testware "/tw",
	 * test "t1", product "base" and parts ["", "", ""] give /tw/base/t1.sas.
	 */
	private File getFile(String[] parts) {

		String testware = getTestware();
		String folder = getFolder(parts);
		File parent = new File(testware, folder);
		String filename = getFilename(parts);
		String extension = getExtension(parts);
		String fileStr = String.format("%s.%s", filename, extension);
		File file = new File(parent, fileStr);
		return file;
	}

	private String getFilename(String[] parts) {
		String filename = parts[FILENAME_INDEX];
		if (filename.isEmpty()) {
			filename = getTest();
		}
		return filename;
	}

	private String getFolder(String[] parts) {
		String folder = parts[FOLDER_INDEX];
		if (folder.isEmpty()) {
			folder = getProduct();
		}
		return folder;
	}

	private File getInfile(String infile) throws TableException {
		Assert.assertIsNotNull(infile, "infile");
		// Limit -1 keeps trailing empty strings, so "::" yields three empty parts instead of none;
		// any count other than three is rejected.
		String[] parts = infile.split(COLON, -1);

		if (parts.length != 3) {
			String message = String.format("Failed to split \"%s\"", infile);
			throw new TableException(message);
		}
		File file = getFile(parts);
		return file;
	}

	private String getName() {
		return name;
	}

	private String getOutputPath() {
		return outputPath;
	}

	private String getProduct() {
		return product;
	}

	private int getReturnCode() {
		return returnCode;
	}

	private String getSysin() {
		return sysin;
	}

	private String getTest() {
		return test;
	}

	private String getTestware() {
		return testware;
	}

	private String parseAutoexec(String testSection) throws TableException {
		Matcher matcher = AUTOEXEC_PATTERN.matcher(testSection);
		String autoexec = parseSection(testSection, matcher);
		String infile = parseInfile(autoexec);
		File file = getInfile(infile);
		String filePath = file.getAbsolutePath();
		// The autoexec section is just the &infile(...) text, so after the replacement the result
		// is the absolute file path itself.
		String updated = replaceInfile(filePath, autoexec);
		return updated;
	}

	private List<String> parseExtraArgs(String testSection) throws TableException {
		Matcher matcher = EXTRA_ARGS_PATTERN.matcher(testSection);
		String stringArgs = parseSection(testSection, matcher);
		String[] args = stringArgs.split(" ");
		// Leaves spare capacity for the entries addToResources later inserts at the front.
		int count = args.length + 8;
		List<String> extraArgs = new ArrayList<String>(count);
		extraArgs.addAll(Arrays.asList(args));
		return extraArgs;
	}

	private String parseInfile(String autoexec) {
		Matcher matcher = INFILE_PATTERN.matcher(autoexec);
		boolean match = matcher.matches();
		if (!match) {
			return null;
		}
		// The whole input matched, so this leaves only the text inside the parentheses after
		// &infile; whitespace is then removed, e.g. "&infile( sas : t1 : base )" becomes
		// "sas:t1:base".
		String infile = matcher.replaceAll("$1");
		infile = infile.replaceAll("\\s", "");
		return infile;
	}

	private int parseReturnCode(String testSection) throws TableException {
		Matcher matcher = RC_PATTERN.matcher(testSection);
		boolean match = matcher.matches();
		if (!match) {
			return -1;
		}
		String rc = matcher.replaceAll("$1");
		int returnCode;
		try {
			// Only digits reach here, so parsing fails only when the value exceeds int range; that
			// failure is rethrown as TableException.
			returnCode = Integer.parseInt(rc);
		} catch (NumberFormatException exception) {
			throw new TableException(exception);
		}
		return returnCode;
	}

	private String parseSection(String testSection, Matcher matcher) {
		boolean match = matcher.matches();
		if (!match) {
			return null;
		}
		String parse = matcher.replaceAll("$1");
		return parse;
	}

	private String parseSysin(String testSection) throws TableException {
		Matcher matcher = SYSIN_PATTERN.matcher(testSection);
		String sysin = parseSection(testSection, matcher);
		String infile = parseInfile(sysin);
		File file = getInfile(infile);
		String filePath = file.getAbsolutePath();
		return filePath;
	}

	private void parseTestSection(String testSection) throws TableException {

		int returnCode = parseReturnCode(testSection);
		setReturnCode(returnCode);

		String sysin = parseSysin(testSection);
		setSysin(sysin);

		String autoexec = parseAutoexec(testSection);
		setAutoexec(autoexec);

		List<String> extraArgs = parseExtraArgs(testSection);
		setExtraArgs(extraArgs);
	}

	private String replaceInfile(String filePath, String autoexec) {
		// replaceFirst treats backslashes in the replacement as escapes, so they are doubled to
		// keep Windows separators in the path.
		filePath = filePath.replace("\\", "\\\\");
		String infile = autoexec.replaceFirst("&infile\\(.*?\\)", filePath);
		return infile;
	}

	private void setAutoexec(String autoexec) {
		this.autoexec = autoexec;
	}

	private void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	private void setExtraArgs(List<String> extraArgs) {
		this.extraArgs = extraArgs;
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	private void setProduct(String product) {
		this.product = product;
	}

	private void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	private void setSysin(String sysin) {
		this.sysin = sysin;
	}

	private void setTest(String test) {
		this.test = test;
	}

	private void setTestware(String testware) {
		this.testware = testware;
	}

	@Override
	public String[] toArguments() {
		String sysin = getSysin();
		String autoexec = getAutoexec();
		List<String> extraArgs = addToResources(sysin, autoexec);
		List<String> args = addOutputPath(extraArgs);
		int size = args.size();
		String[] resources = args.toArray(new String[size]);
		return resources;
	}

	@Override
	public IOutput toOutput() {
		String sysin = getSysin();
		int returnCode = getReturnCode();
		List<String> extraArgs = getExtraArgs();
		String dataPath = getDataPath();
		String outputPath = getOutputPath();
		String product = getProduct();
		String test = getTest();
		String name = getName();
		IOutput output = new Output(sysin, returnCode, extraArgs, dataPath, outputPath, product, test, name);
		return output;
	}

}
