/*
 * Checks the registry's command-line options: the help text, printed into a byte buffer, must name
 * each public option and none of the hidden ones, and an unknown option must make setArgs throw.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.util.Utility;
import com.ralnoro.oq.util.registry.InstanceRegistry;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandLineOptionsTest extends RegistryTestSupport
{
	@Test
	void helpListsTheOptionsButNotTheHiddenOnes()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InstanceRegistry.getInstance().getCommandLineOptions().displayHelpOn(Utility.toDestination(bytes));
		String help = bytes.toString();

		for (String option : Arrays.asList("-h", "--help", "-outdir", "-quiet", "-sasroot", "-tables", "-testware", "-verbose"))
		{
			assertTrue(help.contains(option), option);
		}
		// These are substring checks, so each hidden name must be absent from the whole help text,
		// descriptions included.
		for (String option : Arrays.asList("-config", "-no_display", "-no_report", "-no_unique_dir"))
		{
			assertFalse(help.contains(option), option);
		}
	}

	@Test
	void unknownOptionIsRefused()
	{
		ICommandLineOptions options = InstanceRegistry.getInstance().getCommandLineOptions();
		// A valid -tables value follows, so only -bogus can cause the refusal.
		assertThrows(CommandLineOptionsException.class, () -> options.setArgs("-bogus", "-tables", "*:*"));
	}
}
