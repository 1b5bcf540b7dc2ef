/*
 * Runs com.ralnoro.oq.main.SAS as a separate java process. Given a table file, it prints the
 * file's quoted path and its length in bytes and exits with 0. With no argument, it exits non-zero
 * and reports the error on stderr.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SasProgramTest extends RegistryTestSupport
{
	@Test
	void printsTheTableFileLength() throws Exception
	{
		Path table = write("t.tab", "12345");
		Process process = java("com.ralnoro.oq.main.SAS", table.toString()).start();

		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		// Five bytes were written, so the expected length is 5.
		assertEquals("Table file: \"" + table + "\", length=5", printed.trim());
	}

	@Test
	void failsWithoutAFile() throws Exception
	{
		Process process = java("com.ralnoro.oq.main.SAS").start();

		String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertNotEquals(0, process.waitFor());
		assertTrue(error.contains("No filename specified"));
	}
}
