package com.ralnoro.oq;

import com.ralnoro.oq.api.IInstanceRegistry;
import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.main.Main;
import com.ralnoro.oq.util.registry.InstanceRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.DefaultParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's own objects through the registry, with the stubs/sas stand-in as -sasroot
 * and a testware and an out folder under a temporary folder.
 */
abstract class RegistryTestSupport
{
	/**
	 * A relative path resolves against the test JVM's current folder.
	 */
	static final String SASROOT = new File("stubs").getAbsolutePath();

	/**
	 * Lazy groups and \s* pair each TestName with the Status right after it; other layouts are not
	 * matched.
	 */
	private static final Pattern INDEX_TEST =
		Pattern.compile("<TestName>(.*?)</TestName>\\s*<Status>(.*?)</Status>");

	@TempDir
	Path temp;

	@AfterEach
	void disposeRegistry()
	{
		// The registry is a static instance, so disposing it keeps one test's objects out of the
		// next.
		InstanceRegistry.dispose();
	}

	/**
	 * -sasroot, -testware and -outdir, then the given arguments.
	 */
	String[] args(String... extra)
	{
		List<String> args = new ArrayList<>(Arrays.asList(
			"-sasroot", SASROOT,
			"-testware", temp.resolve("tw").toString(),
			"-outdir", temp.resolve("out").toString()));
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	/**
	 * A fresh registry whose launcher, when given, is registered before anything is created.
	 */
	static IInstanceRegistry registry(ILauncher launcher, String... args) throws CommandLineOptionsException
	{
		// Starting from an empty registry ensures the launcher is registered before setArgs or any
		// getter builds objects.
		InstanceRegistry.dispose();
		IInstanceRegistry registry = InstanceRegistry.getInstance();
		if (launcher != null)
		{
			registry.register(ILauncher.class, launcher);
		}
		registry.getCommandLineOptions().setArgs(args);
		return registry;
	}

	/**
	 * TestName to Status, in the order of the working folder's index.xml.
	 */
	static Map<String, String> index(IInstanceRegistry registry) throws IOException
	{
		Path index = registry.getWorkingDirectory().get().toPath().resolve("index.xml");
		// Keeps index.xml order. A repeated TestName keeps its first position but takes the last
		// Status.
		Map<String, String> statuses = new LinkedHashMap<>();
		Matcher matcher = INDEX_TEST.matcher(Files.readString(index));
		while (matcher.find())
		{
			statuses.put(matcher.group(1), matcher.group(2));
		}
		return statuses;
	}

	/**
	 * A java process on the program's classes and libraries.
	 */
	static ProcessBuilder java(String main, String... args) throws URISyntaxException
	{
		List<String> classpath = new ArrayList<>();
		// Main's and DefaultParser's code locations put the program classes and commons-cli on the
		// child classpath.
		for (Class<?> clazz : Arrays.asList(Main.class, DefaultParser.class))
		{
			// Going through toURI and Path.of decodes escaped characters such as spaces in the
			// location.
			classpath.add(Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
		}
		List<String> command = new ArrayList<>(Arrays.asList(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", String.join(File.pathSeparator, classpath), main));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	Path write(String relative, String content) throws IOException
	{
		Path path = temp.resolve(relative);
		// Parent folders are created, and an existing file is overwritten.
		Files.createDirectories(path.getParent());
		return Files.writeString(path, content);
	}
}
