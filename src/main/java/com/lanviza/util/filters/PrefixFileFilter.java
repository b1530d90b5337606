package com.lanviza.util.filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names that start with a prefix.
 */
public class PrefixFileFilter implements FilenameFilter {

	private final String prefix;

	public PrefixFileFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Case-sensitive, and the directory is not checked, so subfolders with the prefix match
		// too.
		return name.startsWith(prefix);
	}
}
