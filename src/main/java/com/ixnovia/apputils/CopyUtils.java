package com.ixnovia.apputils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Static helpers that copy files and streams and read text and properties files.
 * Text files are read in the platform charset, as they are written by PrintWriter and FileWriter.
 * Streams handed in are never closed here; files opened here are always closed.
 */
public final class CopyUtils {

	private CopyUtils() {
	}

	/**
	 * Receives the lines of a text file one at a time.
	 */
	public interface OnReadLine {
		/**
		 * @param lineNumber the number of the line, the first line being 1
		 * @param line the text of the line without its line terminator
		 * @return true to go on reading, false to stop
		 */
		boolean receive(int lineNumber, String line);
	}

	/**
	 * Writes the whole file to out and flushes it; out is left open.
	 * @return the number of bytes copied
	 */
	public static long copy(File from, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(from)) {
			long result = in.transferTo(out);
			// Flushed so a buffered out holds every byte before the count is returned; out stays
			// open.
			out.flush();
			return result;
		}
	}

	/**
	 * Writes everything left in the stream to the file, replacing it.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, File to) throws IOException {
		// FileOutputStream truncates an existing file; in is read to its end but not closed.
		try (OutputStream out = new FileOutputStream(to)) {
			return in.transferTo(out);
		}
	}

	/**
	 * Writes the text of the file to out, which is left open.
	 */
	public static void copyAsText(File from, Writer out) throws IOException {
		// Platform charset, matching how PrintWriter and FileWriter wrote the file. Unlike copy,
		// out is not flushed here.
		try (Reader in = new InputStreamReader(new FileInputStream(from), Charset.defaultCharset())) {
			in.transferTo(out);
		}
	}

	/**
	 * Reads everything left in the stream as UTF-8 text.
	 */
	public static String copyToUTF8String(InputStream in) throws IOException {
		// Malformed UTF-8 bytes become U+FFFD instead of throwing; the stream stays open.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static byte[] loadBytes(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return loadBytes(in);
		}
	}

	/**
	 * Reads everything left in the stream.
	 */
	public static byte[] loadBytes(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static Properties loadProperties(File f) throws IOException {
		Properties result = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			// Properties.load(InputStream) reads ISO 8859-1 with unicode escapes, not the platform
			// charset.
			result.load(in);
		}
		return result;
	}

	/**
	 * Writes the properties in the java.util.Properties file format, replacing the file.
	 * @param comment a comment line for the top of the file, or null for none
	 */
	public static void storeProperties(Properties props, File f, String comment) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			// Written as ISO 8859-1 with escapes; store also adds a timestamp comment line.
			props.store(out, comment);
		}
	}

	/**
	 * Same as loadStrings(f, true): blank lines are left out.
	 */
	public static List<String> loadStrings(File f) throws IOException {
		return loadStrings(f, true);
	}

	/**
	 * Reads the lines of a text file.
	 * @param removeBlanks when true, lines that are empty or hold only white space are left out
	 */
	public static List<String> loadStrings(File f, boolean removeBlanks) throws IOException {
		List<String> result = new ArrayList<String>();
		parseStrings(f, (lineNumber, line) -> {
			// trim drops characters up to U+0020, so a line of tabs counts as blank.
			if (!removeBlanks || line.trim().length() > 0) {
				result.add(line);
			}
			return true;
		});
		return result;
	}

	/**
	 * Hands each line of the file to the receiver, until the receiver returns false.
	 */
	public static void parseStrings(File f, OnReadLine receiver) throws IOException {
		// The reader is closed on a stop, at end of file, and when the receiver throws.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), Charset.defaultCharset()))) {
			int lineNumber = 0;
			String line;
			while ((line = in.readLine()) != null) {
				// Every line read is counted, blank ones too; readLine accepts \n, \r and \r\n
				// endings.
				if (!receiver.receive(++lineNumber, line)) {
					break;
				}
			}
		}
	}

	/**
	 * Hands each line of the file to the test, until the test returns false.
	 */
	public static void parseStrings(File f, Predicate<String> receiver) throws IOException {
		parseStrings(f, (lineNumber, line) -> receiver.test(line));
	}
}
