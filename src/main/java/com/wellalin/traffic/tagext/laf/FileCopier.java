package com.wellalin.traffic.tagext.laf;

import com.ixnovia.apputils.TreeCopy;

import java.io.File;

/**
 * Removes folders of cached and generated files.
 */
public class FileCopier {

	/**
	 * Deletes the directory with everything in it. A directory that does not exist is left as it
	 * is.
	 *
	 * @return true if nothing of the directory is left
	 */
	public static boolean deleteTree(File dir) {
		return TreeCopy.deleteTree(dir);
	}

	/**
	 * Deletes the files below the directory that were last changed longer ago than the age, and
	 * the folders below it that are then empty; the directory itself is kept.
	 *
	 * @param ageMillis the age in milliseconds
	 */
	public static void deleteTree(File dir, long ageMillis) {
		// The cutoff is taken afresh at each level. Example: an age of 86400000 deletes files
		// unchanged for over a day.
		long before = System.currentTimeMillis() - ageMillis;
		File[] children = dir.listFiles();
		// Null when the path is not a directory or cannot be listed; then nothing is deleted.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteTree(child, ageMillis);
				// A subfolder goes only when empty after its own old files are removed, whatever
				// its own age.
				String[] left = child.list();
				if (left != null && left.length == 0) {
					child.delete();
				}
			} else if (child.lastModified() < before) {
				child.delete();
			}
		}
	}
}
