/*
 * Runs the whole operation qualifier over table files written into a temporary testware folder,
 * then checks the working folder: per-test XML under Data, the statuses in index.xml, the report
 * files and the printed report path. Launchers from logging replace the real runner, so the
 * licence checks see chosen log text and return codes. The tests cover -no_report, a missing
 * -tables and which tables the licence results let run.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.oq.api.IInstanceRegistry;
import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.misc.DateProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OperationQualifierTest extends RegistryTestSupport
{
	/**
	 * Takes a test name and then a sysin name. %% becomes a literal %, and the < must come out as
	 * &lt; in the recorded Run line.
	 */
	private static final String TEST = "&test %s (sysin &infile(:%s:) autoexec &infile(:autoexec:) -sysparm x<y%%) &rc(0) ";

	/**
	 * A launcher that writes the given text into the -log file it is handed and returns rc.
	 */
	private static ILauncher logging(String log, int rc)
	{
		return arguments -> {
			List<String> args = Arrays.asList(arguments);
			// The log is written only when -log is present, and its path is the argument that
			// follows it.
			int index = args.indexOf("-log");
			try
			{
				if (index >= 0)
				{
					Files.writeString(Path.of(args.get(index + 1)), log);
				}
			}
			catch (IOException exception)
			{
				// The launcher lambda cannot throw checked exceptions, so the IO failure is
				// wrapped.
				throw new UncheckedIOException(exception);
			}
			return rc;
		};
	}

	private void writeBaseTable() throws IOException
	{
		write("tw/base/autoexec.sas", "");
		write("tw/base/pass.sas", "");
		// pass.sas is written but fail.sas is not, and the run below expects fail to be recorded
		// as FAIL with ActualRC 2.
		write("tw/base/base.tab", " /* base */ " + String.format(TEST, "pass", "pass") + String.format(TEST, "fail", "fail"));
	}

	private String run(IInstanceRegistry registry, int expectedRc)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach the buffer before it is read. The finally
		// restores the real stream even when the assertion fails.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			assertEquals(expectedRc, registry.getOperationQualifier().run());
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void runRecordsEachTestAndLaunchesTheReport() throws Exception
	{
		writeBaseTable();
		write("tw/sasoq.sas", "");
		IInstanceRegistry registry = registry(null, args("-tables", "*:*"));

		String printed = run(registry, 0);

		Path directory = registry.getWorkingDirectory().get().toPath();
		// The out folder starts empty, so the working folder is ftt_ plus today's date with the
		// .000 suffix.
		assertEquals("ftt_" + new DateProvider().get("yyyyMMdd") + ".000", directory.getFileName().toString());
		assertEquals(Map.of("pass", "PASS", "fail", "FAIL"), index(registry));
		String pass = Files.readString(directory.resolve("Data/base/pass.xml"));
		assertTrue(pass.contains("<Status>PASS</Status>"));
		assertTrue(pass.contains("<Run>sas -sysin " + temp.resolve("tw/base/pass.sas")
			+ " -autoexec " + temp.resolve("tw/base/autoexec.sas") + " -sysparm x&lt;y%</Run>"), pass);
		assertTrue(Files.readString(directory.resolve("Data/base/fail.xml")).contains("<ActualRC>2</ActualRC>"));
		for (String name : Arrays.asList("index.xsl", "test.xsl", "autoexec.sas"))
		{
			assertTrue(Files.exists(directory.resolve(name)), name);
		}
		assertTrue(printed.contains(directory.resolve("sasoq.pdf").toString()));
	}

	@Test
	void noReportLeavesTheReportOut() throws Exception
	{
		writeBaseTable();
		IInstanceRegistry registry = registry(null, args("-tables", "base:base", "-no_report"));

		String printed = run(registry, 0);

		assertFalse(printed.contains("Generating final reports"));
		assertFalse(Files.exists(registry.getWorkingDirectory().get().toPath().resolve("autoexec.sas")));
	}

	@Test
	void runWithoutTablesFails() throws Exception
	{
		writeBaseTable();
		run(registry(null, args()), 1);
	}

	@Test
	void licenceChecksChooseTheTables() throws Exception
	{
		for (String folder : Arrays.asList("base", "ets", "or", "insight"))
		{
			write("tw/" + folder + "/" + folder + ".tab", " /* */ " + String.format(TEST, folder + "1", folder + "1"));
		}
		write("tw/base/va.tab", " /* */ " + String.format(TEST, "va1", "va1"));
		String[] args = args("-tables", "*:*", "-no_report");

		// With no launcher registered, only base1 is run.
		IInstanceRegistry standIn = registry(null, args);
		run(standIn, 0);
		assertEquals(Set.of("base1"), index(standIn).keySet());

		IInstanceRegistry ets = registry(logging("SAS/ETS", 0), args);
		run(ets, 0);
		assertEquals(Set.of("base1", "ets1"), index(ets).keySet());

		// This log text lets only va1 through, and base1 is left out even though va.tab lives in
		// the base folder.
		IInstanceRegistry va = registry(logging("prodnum900=1", 0), args);
		run(va, 0);
		assertEquals(Set.of("va1"), index(va).keySet());

		// A licence check ending with rc 3 makes run return 3, and no index.xml is written.
		IInstanceRegistry refused = registry(logging("", 3), args);
		run(refused, 3);
		assertFalse(Files.exists(refused.getWorkingDirectory().get().toPath().resolve("index.xml")));
	}
}
