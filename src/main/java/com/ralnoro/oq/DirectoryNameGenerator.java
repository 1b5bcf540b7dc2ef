/*
 * Builds a run-directory name of the form ftt_<yyyyMMdd>.<NNN> for the output directory. generate
 * resolves the output path from the command-line options and lists the entries there that
 * FttDirectoryNameFilter accepts for the provider's date. It then hands those names to
 * NextNumberGenerator and formats the returned number. Both collaborators must be set through the
 * setters before generate or getDate runs, or the asserts throw.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.IDateProvider;
import com.ralnoro.oq.api.IDirectoryNameGenerator;
import com.ralnoro.oq.misc.FttDirectoryNameFilter;
import com.ralnoro.oq.misc.NextNumberGenerator;
import com.ralnoro.oq.util.Assert;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class DirectoryNameGenerator implements IDirectoryNameGenerator {

	private ICommandLineOptions commandLineOptions;
	private IDateProvider dateProvider;
	
	public String generate()
		throws CommandLineOptionsException {
		String outDir = getOutDirOption();
		List<String> names = getDirectoryNames(outDir);
		int number = getNextNumber(names);
		return toFttDirectoryName(number);
	}

	private ICommandLineOptions getCommandLineOptions() {
		return Assert.getNotNullValue(this.commandLineOptions, "commandLineOptions");
	}

	public String getDate() {
		IDateProvider provider = getDateProvider();
		return provider.get("yyyyMMdd");
	}

	private IDateProvider getDateProvider() {
		return Assert.getNotNullValue(this.dateProvider, "dateProvider");
	}

	private List<String> getDirectoryNames(
		String path) {
		File dir = new File(path);
		String date = getDate();
		FilenameFilter filter = new FttDirectoryNameFilter(date);
		// A missing output directory counts as holding no matching names.
		String[] directoryNames = (dir.exists())? dir.list(filter) : new String[0];
		return Arrays.asList(directoryNames);
	}
	
	private int getNextNumber(
		List<String> names) {
		NextNumberGenerator generator = new NextNumberGenerator();
		return generator.generate(names);
	}

	private String getOutDirOption()
		throws CommandLineOptionsException {
		ICommandLineOptions options = getCommandLineOptions();
		File dir = options.getOutDirOption();
		return dir.getAbsolutePath();
	}

	public void setCommandLineOptions(ICommandLineOptions commandLineOptions) {
		this.commandLineOptions = commandLineOptions;
	}
	
	public void setDateProvider(IDateProvider dateProvider) {
		this.dateProvider = dateProvider;
	}

	private String toFttDirectoryName(
		int number) {
		String date = getDate();
		// The number is zero-padded to three digits: 7 gives ftt_<date>.007, and numbers above 999
		// simply print wider.
		String suffix = String.format("%03d", number);
		return String.format("ftt_%s.%s", date, suffix);
	}



}
