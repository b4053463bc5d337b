package com.ixnovia.io.json;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * A PrintWriter that writes Java values as JSON text. Maps become objects (keys by their
 * String value), Iterables and arrays become arrays, Numbers and Booleans are written as they
 * are (a NaN or infinite number as null), and Strings and any other object as escaped strings
 * of their toString value.
 */
public class SimpleJSONWriter extends PrintWriter {

	public SimpleJSONWriter(Writer out) {
		super(out);
	}

	/** Writes the value as JSON. */
	public void writeObject(Object value) {
		print(writeDataObject(value));
	}

	/** Writes the array as a JSON array. */
	public void writeArray(Object[] values) {
		// Goes through the Object[] branch, so nested values are written recursively.
		writeObject(values);
	}

	/** The value as JSON text, e.g. a String comes back quoted and escaped. */
	public static String writeDataObject(Object value) {
		StringBuilder result = new StringBuilder();
		append(result, value);
		return result.toString();
	}

	private static void append(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// Java's own formatting is kept: 1e10 appears as 1.0E10, which is still a valid JSON
			// number.
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value.toString());
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				// Keys use String.valueOf: a null key becomes "null", and keys 1 and "1" both
				// become "1", giving duplicate members.
				appendString(out, String.valueOf(e.getKey()));
				out.append(':');
				append(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof Iterable) {
			appendArray(out, ((Iterable<?>) value).iterator());
		} else if (value instanceof Object[]) {
			// Primitive arrays are not Object[], so each primitive type needs its own branch
			// below.
			appendArray(out, java.util.Arrays.asList((Object[]) value).iterator());
		} else if (value instanceof double[]) {
			appendArray(out, java.util.Arrays.stream((double[]) value).boxed().iterator());
		} else if (value instanceof int[]) {
			appendArray(out, java.util.Arrays.stream((int[]) value).boxed().iterator());
		} else if (value instanceof long[]) {
			appendArray(out, java.util.Arrays.stream((long[]) value).boxed().iterator());
		} else if (value instanceof boolean[]) {
			// There is no boxed stream for boolean[], so it is written by hand.
			boolean[] b = (boolean[]) value;
			out.append('[');
			for (int i = 0; i < b.length; i++) {
				if (i > 0) {
					out.append(',');
				}
				out.append(b[i]);
			}
			out.append(']');
		} else {
			// Any other type, such as an enum, becomes a quoted string of its toString value.
			appendString(out, value.toString());
		}
	}

	private static void appendArray(StringBuilder out, Iterator<?> it) {
		out.append('[');
		boolean first = true;
		while (it.hasNext()) {
			if (!first) {
				out.append(',');
			}
			first = false;
			append(out, it.next());
		}
		out.append(']');
	}

	private static void appendString(StringBuilder out, String s) {
		// Quotes, backslashes and control characters are escaped so the string stays inside its
		// quotes.
		out.append('"').append(JSONValue.escape(s)).append('"');
	}
}
