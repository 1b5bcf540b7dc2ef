/*
 * Identifies one table file by testware root, table name and folder, and resolves it to a .tab
 * file under path and folder. valueOf parses a table option of the form name:folder. Either part
 * may be "*", which TablesProvider expands later.
 */
package com.ralnoro.oq.table;

import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.Utility;

import java.io.File;

class TableSpec {

	static final String EXTENSION = "tab";

	private static final String COLON = ":";

	static TableSpec valueOf(String path, String tableOption) throws TableSpecException {

		Assert.assertIsNotNull(path, "path");
		Assert.assertIsNotNull(tableOption, "tableOption");

		// split without a limit drops trailing empty strings, so "tab1:" gives one part and is
		// rejected, as is "a:b:c"; "tab1:base" gives name tab1, folder base.
		String[] parts = tableOption.split(COLON);
		if (parts.length != 2) {
			String message = String.format("Failed to split \"%s\"", tableOption);
			throw new TableSpecException(message);
		}
		String name = parts[0];
		String folder = parts[1];
		return new TableSpec(path, name, folder);
	}

	private String path;
	private String name;
	private String folder;
	
	TableSpec(String path, String name, String folder) {

		Assert.assertIsNotNull(path, "path");
		Assert.assertIsNotNull(name, "name");
		Assert.assertIsNotNull(folder, "folder");

		setPath(path);
		setName(name);
		setFolder(folder);
	}

	File getFile() {
		String path = getPath();
		String folder = getFolder();
		String name = getName();
		String filename = String.format("%s.%s", name, EXTENSION);
		return Utility.toFile(path, folder, filename);
	}

	String getFolder() {
		return folder;
	}

	String getName() {
		return name;
	}

	private String getPath() {
		return path;
	}

	private void setFolder(String folder) {
		this.folder = folder;
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setPath(String path) {
		this.path = path;
	}

	private String toSpecString() {
		String name = getName();
		String folder = getFolder();
		return String.format("%s:%s", name, folder);
	}

	@Override
	public String toString() {
		String spec = toSpecString();
		String path = getPath();
		return String.format("TableSpec: {%s}, path=\"%s\"", spec, path);
	}

}
