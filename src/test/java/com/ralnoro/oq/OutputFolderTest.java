/*
 * Checks how the working folder is chosen. Normally it is the lowest unused .NNN suffix for
 * today's ftt_ name under -outdir, and with -no_unique_dir it is -outdir itself. It also checks
 * that a separate Main process, given an empty answer at its prompt, writes under its current
 * folder.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.oq.misc.DateProvider;
import com.ralnoro.oq.misc.NextNumberGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OutputFolderTest extends RegistryTestSupport
{
	private static final String FTT = "ftt_" + new DateProvider().get("yyyyMMdd");

	@Test
	void workingFolderTakesTheNextFreeNumberUnlessNotUnique() throws Exception
	{
		Path out = temp.resolve("out");
		Files.createDirectories(out.resolve(FTT + ".000"));
		Files.createDirectories(out.resolve("ftt_19990101.001"));
		// Today's .000 folder exists and today's .001 is a plain file, while the .001 folder has
		// another date. The expected answer is .001, so neither the plain file nor the other
		// date's folder counts as taken.
		Files.createFile(out.resolve(FTT + ".001"));

		assertEquals(out.resolve(FTT + ".001").toFile(), registry(null, args()).getWorkingDirectory().get());
		assertEquals(out.toFile(), registry(null, args("-no_unique_dir")).getWorkingDirectory().get());
	}

	@Test
	void nextNumberFillsTheFirstGap()
	{
		NextNumberGenerator generator = new NextNumberGenerator();
		assertEquals(0, generator.generate(Arrays.asList("x.001", "x.002")));
		// Here 003, 000 and 001 leave 2 as the lowest unused number. In the line above, 000 is
		// free, so the result is 0.
		assertEquals(2, generator.generate(Arrays.asList("x.003", "x.000", "x.001")));
	}

	@Test
	void emptyAnswerAtThePromptWritesUnderTheCurrentFolder() throws Exception
	{
		Process process = java("com.ralnoro.oq.main.Main",
			"-sasroot", SASROOT, "-testware", new File("stubs/testware").getAbsolutePath(),
			"-tables", "base:base", "-no_report")
			.directory(temp.toFile())
			.redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.redirectError(ProcessBuilder.Redirect.DISCARD)
			.start();
		// The newline is the empty answer, and closing stdin afterwards gives end of input to any
		// further read.
		process.getOutputStream().write('\n');
		process.getOutputStream().close();

		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		assertTrue(Files.exists(temp.resolve(FTT + ".000/index.xml")));
	}
}
