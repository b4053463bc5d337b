package com.ixnovia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.ixnovia.apputils.CopyUtils;

/**
 * Writes and extracts ZIP archives.
 * <p>
 * Where files are given with a folder for each, the entry is that folder followed by the file
 * name, e.g. a file "c:\data\a.txt" under "traffic\123\" becomes the entry
 * "traffic/123/a.txt"; a null or empty folder puts the file at the root of the archive.
 * Backslashes in folders are written as the '/' that the ZIP format uses.
 */
public final class Zipper {

	private Zipper() {
	}

	/**
	 * Zips the files (File objects or file names) into the root of a new archive.
	 */
	public static void zipList(Collection<?> files, String zipFileName) throws IOException {
		Map<File, String> map = new LinkedHashMap<>();
		for (Object f : files) {
			// The LinkedHashMap keeps the caller's order as the entry order. The same file given
			// twice is added once.
			map.put(f instanceof File ? (File) f : new File(f.toString()), null);
		}
		zip(map, new File(zipFileName));
	}

	/**
	 * Zips files given as file name mapped to the folder inside the archive (or null).
	 */
	public static void zipList(Map<String, String> files, String zipFileName) throws IOException {
		Map<File, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : files.entrySet()) {
			map.put(new File(e.getKey()), e.getValue());
		}
		zip(map, new File(zipFileName));
	}

	/** Zips the files into the root of a new archive. */
	public static void zip(File[] files, File zipFile) throws IOException {
		// List.of throws NullPointerException if any of the files is null.
		zipList(List.of(files), zipFile.getAbsolutePath());
	}

	/**
	 * Zips files mapped to their folder inside the archive (or null).
	 */
	public static void zip(Map<File, String> files, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<File, String> e : files.entrySet()) {
				// Backslashes become '/' and a missing trailing '/' is added, so "traffic\123" and
				// "traffic/123/" give the same entry prefix.
				String folder = e.getValue() == null ? "" : e.getValue().replace('\\', '/');
				if (folder.length() > 0 && !folder.endsWith("/")) {
					folder += "/";
				}
				// Only the file's own name is used, so two files with the same name in one folder
				// give a duplicate entry. ZipOutputStream rejects that with a ZipException.
				out.putNextEntry(new ZipEntry(folder + e.getKey().getName()));
				CopyUtils.copy(e.getKey(), out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Extracts every entry of the archive under the folder, creating it and any sub-folders.
	 * @return the files and folders extracted, in archive order
	 * @throws IOException also for an entry whose name would place it outside the folder
	 */
	public static List<File> unzipTo(File zipFile, File dir) throws IOException {
		List<File> result = new ArrayList<>();
		// The trailing separator makes the prefix test exact. With root "/data/out/", the target
		// "/data/outside/x" fails the test, although "/data/out" alone would let it through.
		String root = dir.getCanonicalPath() + File.separator;
		dir.mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" is refused
				// before anything is written for it.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are created here because an archive need not list a folder
					// entry before the files inside it.
					target.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(target)) {
						// transferTo reads only up to the end of the current entry.
						in.transferTo(out);
					}
				}
				result.add(target);
			}
		}
		return result;
	}
}
