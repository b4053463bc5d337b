package com.ixnovia.io;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Static string helpers: delimiter splitting, literal replacement, padding and escaping for
 * XML, HTML and URLs.
 */
public final class StringTool {

	private StringTool() {
	}

	/**
	 * Splits a string at every occurrence of the delimiter. The result has one entry more than
	 * there are delimiters, and an empty field, wherever it is, is left null. For example
	 * "a,,b," gives {"a", null, "b", null}. A null string gives an empty array.
	 */
	public static String[] split(String value, char delim) {
		if (value == null) {
			return new String[0];
		}
		// There is one field more than delimiters, so "a,b" counts 2 and "" counts 1.
		int count = 1;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == delim) {
				count++;
			}
		}
		String[] result = new String[count];
		int index = 0;
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == delim) {
				// An empty field, whether between two delimiters or before a leading one, leaves
				// its slot null. The index still advances past it.
				if (i > start) {
					result[index] = value.substring(start, i);
				}
				index++;
				start = i + 1;
			}
		}
		// After a trailing delimiter, start equals the length, so the last slot stays null. An
		// empty string gives {null}.
		if (start < value.length()) {
			result[index] = value.substring(start);
		}
		return result;
	}

	/**
	 * Splits with a StringTokenizer on the delimiter characters, so runs of delimiters and a
	 * trailing delimiter give no entry, and parses each trimmed token as an int. A null string
	 * throws NullPointerException, a token that is not a number NumberFormatException.
	 */
	public static int[] splitInt(String value, String delims) {
		StringTokenizer st = new StringTokenizer(value, delims);
		int[] result = new int[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(st.nextToken().trim());
		}
		return result;
	}

	/**
	 * As splitInt, with each token parsed as a double.
	 */
	public static double[] splitDouble(String value, String delims) {
		StringTokenizer st = new StringTokenizer(value, delims);
		double[] result = new double[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Double.parseDouble(st.nextToken().trim());
		}
		return result;
	}

	/**
	 * Replaces every occurrence of find with replacement, literally (no regular expressions).
	 * A null value gives null.
	 */
	public static String replaceAll(String value, String find, String replacement) {
		// An empty find would match between every character, so the value is returned unchanged. A
		// null replacement with a non-empty find makes String.replace throw NullPointerException.
		if (value == null || find == null || find.length() == 0) {
			return value;
		}
		return value.replace(find, replacement);
	}

	/**
	 * Removes every occurrence of the substring. A null value gives null.
	 */
	public static String removeAll(String value, String remove) {
		return replaceAll(value, remove, "");
	}

	/**
	 * Pads the value with padChar up to the given length, on the left when padLeft is true (as
	 * for zero-filled numbers) and on the right otherwise. A value already as long or longer is
	 * returned unchanged, never cut.
	 */
	public static String pad(String value, int length, boolean padLeft, char padChar) {
		if (value == null) {
			value = "";
		}
		if (value.length() >= length) {
			return value;
		}
		StringBuilder padding = new StringBuilder(length - value.length());
		for (int i = value.length(); i < length; i++) {
			padding.append(padChar);
		}
		return padLeft ? padding + value : value + padding;
	}

	/**
	 * Escapes the five XML special characters. A null value gives null.
	 */
	public static String toXML(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Each character is escaped once, in one pass, so an "&" that is produced here is
				// never escaped a second time.
				case '&':
					result.append("&amp;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '\'':
					result.append("&apos;");
					break;
				default:
					result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Replaces every character outside 7-bit ASCII with its HTML numeric character reference,
	 * e.g. "é" becomes "&#233;". Characters outside the basic plane are written as one
	 * reference for the whole code point. A null value gives null.
	 */
	public static String toHTMLUnicode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length() + 16);
		// i advances by the char count of the code point, so a surrogate pair becomes one
		// reference rather than two halves.
		for (int i = 0; i < value.length(); ) {
			int cp = value.codePointAt(i);
			// Every ASCII character is copied as is, markup characters included, so '<' and '&'
			// are not escaped here.
			if (cp < 128) {
				result.append((char) cp);
			} else {
				result.append("&#").append(cp).append(';');
			}
			i += Character.charCount(cp);
		}
		return result.toString();
	}

	/**
	 * URL-encodes the value as UTF-8 for use in a query string. A null value gives "".
	 */
	public static String toURL(String value) {
		if (value == null) {
			return "";
		}
		// URLEncoder writes a space as '+', the form encoding used in query strings.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Makes untrusted text safe to echo into a page or a log line: markup characters are
	 * escaped and control characters (line breaks included) become spaces. A null value
	 * gives "null".
	 */
	public static String sanitize(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Control characters, tab and line breaks among them, each become one space before
			// toXML escapes the markup.
			result.append(Character.isISOControl(c) ? ' ' : c);
		}
		return toXML(result.toString());
	}
}
