package com.ixnovia.apputils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies, measures and deletes files and directory trees.
 */
public class TreeCopy {

	public TreeCopy() {
	}

	/**
	 * Copies a file or a whole directory tree; directories are created as needed and existing
	 * files are replaced.
	 */
	public void copy(String from, String to) throws IOException {
		copyTree(new File(from), new File(to));
	}

	private static void copyTree(File from, File to) throws IOException {
		// isDirectory follows symbolic links, so a link to a directory is copied as its contents.
		if (from.isDirectory()) {
			// Files in to that from lacks are kept; if to exists as a plain file, mkdirs fails and
			// this throws.
			if (!to.isDirectory() && !to.mkdirs()) {
				throw new IOException("Cannot create directory " + to.getAbsolutePath());
			}
			File[] children = from.listFiles();
			if (children == null) {
				throw new IOException("Cannot list directory " + from.getAbsolutePath());
			}
			for (File child : children) {
				copyTree(child, new File(to, child.getName()));
			}
		}
		else {
			copyFile(from, to);
		}
	}

	/**
	 * @return the number of bytes held by the file, or by all files below the directory
	 */
	public long getSize(String path) {
		return sizeOf(new File(path));
	}

	private static long sizeOf(File f) {
		if (!f.isDirectory()) {
			// length() gives 0 for a missing file.
			return f.length();
		}
		long result = 0;
		File[] children = f.listFiles();
		// A directory that cannot be listed counts as 0 bytes.
		if (children != null) {
			for (File child : children) {
				result += sizeOf(child);
			}
		}
		return result;
	}

	/**
	 * Copies one file, replacing the destination.
	 */
	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the file's bytes to out, which is left open (so a zip entry can be closed by the caller).
	 */
	public static void copyFile(File from, OutputStream out) throws IOException {
		// CopyUtils.copy flushes out before returning.
		CopyUtils.copy(from, out);
	}

	/**
	 * Deletes the file, or the directory with everything below it; a symbolic link is removed
	 * without touching what it points to.
	 * @return true when nothing is left at that path
	 */
	public static boolean deleteTree(File f) {
		File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		// Failed child deletes are not reported, but the directory's own delete then fails and
		// gives false. A path already missing gives true.
		return f.delete() || !f.exists();
	}
}
