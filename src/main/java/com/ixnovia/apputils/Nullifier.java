package com.ixnovia.apputils;

/**
 * Converts between null and empty text, so optional values read from forms, files and
 * databases are handled one way.
 */
public final class Nullifier {

	private Nullifier() {
	}

	/**
	 * @return null when the value is null or its text is empty or only white space, else its text
	 */
	public static String nullify(Object value) {
		if (value == null) {
			return null;
		}
		String result = value.toString();
		// Some classes' toString returns null; trim also treats control characters as blank.
		if (result == null || result.trim().length() == 0) {
			return null;
		}
		return result;
	}

	/**
	 * @return the value, or "" when it is null
	 */
	public static String notNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the value, or "" when it is null
	 */
	public static Object notNull(Object value) {
		// A String-typed argument picks the String overload at compile time; this one takes
		// everything else.
		return value == null ? "" : value;
	}
}
