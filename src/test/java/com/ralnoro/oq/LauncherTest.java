/*
 * Runs Launcher against /bin/sh in a temporary folder. It checks that -outputPath and its value
 * are taken out of the arguments and become the process's working folder, and that a job filling
 * both output streams still ends with its own exit code. It also checks that the registry's
 * -config and -no_display options become arguments placed before the caller's.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.oq.api.ILauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class LauncherTest extends RegistryTestSupport
{
	@Test
	void outputPathLeavesTheCommandAndBecomesTheProcessFolder() throws Exception
	{
		Path folder = Files.createDirectories(temp.resolve("table"));
		ILauncher launcher = new Launcher(() -> temp.toFile(), "/bin/sh", new ArrayList<>());

		// $# counts the arguments after $0: none once -outputPath and its value are taken out.
		assertEquals(0, launcher.launch("-c", "touch marker; exit $#", "-outputPath", folder.toString()));
		assertTrue(Files.exists(folder.resolve("marker")));
	}

	@Test
	void aJobWritingMoreThanAPipeHoldsStillEnds()
	{
		ILauncher launcher = new Launcher(() -> temp.toFile(), "/bin/sh", new ArrayList<>());

		// 300000 bytes on each stream is more than a pipe buffer usually holds, so the launch
		// returns only if stdout and stderr are both read while the job runs. The preemptive
		// timeout turns a hang into a failure, and the expected 3 is the script's own exit code.
		assertEquals(3, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> launcher.launch("-c",
			"head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; exit 3")));
	}

	@Test
	void configAndNoDisplayAddTheirArguments() throws Exception
	{
		// The script writes its arguments to an args file beside itself, so the test can read
		// exactly what the launcher passed.
		Path sas = write("root/sas", "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args\"\n");
		assertTrue(sas.toFile().setExecutable(true));
		Files.createDirectories(temp.resolve("out"));

		ILauncher launcher = registry(null, "-sasroot", sas.getParent().toString(),
			"-outdir", temp.resolve("out").toString(), "-config", "my.cfg", "-no_display").getLauncher();

		assertEquals(0, launcher.launch("-sysin", "t.sas"));
		// -config comes out as a path made absolute against the current folder and -no_display as
		// -nodms, both ahead of the caller's -sysin.
		assertEquals("-config " + new File("my.cfg").getAbsolutePath() + " -nodms -sysin t.sas",
			Files.readString(sas.resolveSibling("args")).trim());
	}
}
