package org.selvovan.trafload;

import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Helpers for writing and reading the text files of the TrafLoad traffic input format, where a line that
 * starts with ';' is a comment.
 */
public class TrafloadUtils {

	/** The names of the months, January first, as the files write them. */
	public static final String[] months = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };

	private static final char COMMENT = ';';

	/**
	 * Writes a comment line, e.g. "; MODULE, WIM".
	 */
	public static void printComment(PrintStream out, String comment) {
		// The comment character comes first, so readers that check the first character treat the
		// line as a comment.
		out.print(COMMENT);
		out.print(' ');
		out.println(comment);
	}

	/**
	 * Writes a comment line of dashes that separates the header of a file from what is above it.
	 */
	public static void printSeparator(PrintStream out) {
		out.print(COMMENT);
		out.println("-----------------------------------------------------------------------");
	}

	/**
	 * Reads the next comma-separated field; a quoted field that holds commas is joined back
	 * together, e.g. "Main St, North" as written by the files' print methods.
	 */
	public static String nextQuotedField(StringTokenizer st) {
		String field = st.nextToken();
		// A lone quote opens a field but does not close it. The tokens "Main St and  North" are
		// joined back with the comma, and the quotes are kept. With no closing quote, this throws
		// NoSuchElementException.
		while (field.startsWith("\"") && (field.length() == 1 || !field.endsWith("\"")))
			field += "," + st.nextToken();
		return field;
	}
}
