/*
 * Checks how the tables provider turns name:folder specs from -tables into tables under the
 * testware folder. The tables helper keys each table by its sysin's file name, so tests compare
 * names rather than paths. One test covers &set values used through @, &infile with default and
 * explicit parts, &rc and the -outputPath argument. The other covers * wildcards, specs that are
 * passed over, and a missing folder raising TablesProviderException.
 */
package com.ralnoro.oq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.oq.api.IInstanceRegistry;
import com.ralnoro.oq.api.ITable;
import com.ralnoro.oq.table.TablesProviderException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TablesProviderTest extends RegistryTestSupport
{
	/**
	 * The tables that the stand-in's licence checks let through, keyed by their sysin's name.
	 */
	private Map<String, ITable> tables(String... specs) throws Exception
	{
		List<String> extra = new ArrayList<>(Arrays.asList("-tables"));
		extra.addAll(Arrays.asList(specs));
		IInstanceRegistry registry = registry(null, args(extra.toArray(new String[0])));
		// The licence checks are run with the registry's launcher before the tables are asked for.
		registry.getProductLicenseProvider().launchWith(registry.getLauncher());
		Map<String, ITable> tables = new HashMap<>();
		for (ITable table : registry.getTablesProvider().get())
		{
			tables.put(new File(table.toOutput().getSysin()).getName(), table);
		}
		return tables;
	}

	@Test
	void parsesSetsInfilesReturnCodesAndExtraArguments() throws Exception
	{
		// The &set value contains a backslash and $1, and must reach the arguments unchanged
		// wherever @opt refers to it.
		write("tw/base/s.tab", "&set(opt:-work C:\\w$1) "
			+ "&test s1 (sysin &infile(:s1:) autoexec &infile(:autoexec:) @opt) &rc(0) "
			+ "&test s2 (sysin &infile(:s2:) autoexec &infile(:autoexec:) @opt) &rc(4)");
		write("tw/base/e.tab", " /* explicit infile, no rc */\n"
			+ "  &test e (sysin &infile(inc:common:shared) autoexec &infile(:autoexec:) -work /tmp/w)\n");

		Map<String, ITable> tables = tables("s:base", "e:base");

		assertEquals(Set.of("s1.sas", "s2.sas", "common.inc"), tables.keySet());
		String base = temp.resolve("tw/base").toString();
		String autoexec = base + "/autoexec.sas";
		for (Map.Entry<String, Integer> expected : Map.of("s1.sas", 0, "s2.sas", 4).entrySet())
		{
			ITable table = tables.get(expected.getKey());
			// Elements 2 to 7 skip -outputPath and its value, which come first.
			assertEquals(Arrays.asList("-sysin", base + "/" + expected.getKey(), "-autoexec", autoexec, "-work", "C:\\w$1"),
				Arrays.asList(table.toArguments()).subList(2, 8));
			assertEquals(expected.getValue(), table.toOutput().getReturnCode());
		}

		ITable explicit = tables.get("common.inc");
		List<String> args = Arrays.asList(explicit.toArguments());
		File working = new File(args.get(1));
		// The output path ends in the table's folder and then the test name, here base/e.
		assertEquals(Arrays.asList("-outputPath", "base", "e"),
			Arrays.asList(args.get(0), working.getParentFile().getName(), working.getName()));
		// &infile(inc:common:shared) gives shared/common.inc under the testware folder, while the
		// default autoexec still comes from base.
		assertEquals(Arrays.asList("-sysin", temp.resolve("tw/shared/common.inc").toString(),
			"-autoexec", autoexec, "-work", "/tmp/w"), args.subList(2, args.size()));
		// A test without &rc gets an expected return code of -1.
		assertEquals(-1, explicit.toOutput().getReturnCode());
	}

	@Test
	void wildcardsExpandAndBadSpecsArePassedOver() throws Exception
	{
		String test = " /* */ &test %s (sysin &infile(:%s:) autoexec &infile(:autoexec:)) &rc(0)";
		write("tw/base/a.tab", String.format(test, "a1", "a1"));
		write("tw/base/b.tab", String.format(test, "b1", "b1"));
		write("tw/other/a.tab", String.format(test, "o1", "o1"));
		write("tw/other/c.tab", String.format(test, "c1", "c1"));

		// *:base picks a and b in base, and a:* picks a in both folders, so c1 is never chosen.
		// nocolon is passed over without an error.
		assertEquals(Set.of("a1.sas", "b1.sas", "o1.sas"), tables("*:base", "a:*", "nocolon").keySet());
		assertThrows(TablesProviderException.class, () -> tables("a:missing"));
	}
}
