package com.wellalin.traffic;

import java.io.File;
import java.io.FileFilter;

/**
 * class that builds on FileFilter to offer files which have a given prefix in their names
 *
 */
class _MigrationFilesFilter implements FileFilter {

	private String suffix;
	
	/**
	 * Constructor for MigrationFilesFilter.
	 * @param aSuffix
	 */
	public _MigrationFilesFilter(String aSuffix) {
		super();
		suffix = aSuffix;
	}

	/**
	 * @see java.io.FileFilter#accept(File)
	 */
	@Override
	public boolean accept(File aFileToCheck) {
		// Despite the field's name this is a prefix match on the file name; an empty value accepts
		// every file.
		return aFileToCheck.getName().startsWith(suffix);
	}

}
