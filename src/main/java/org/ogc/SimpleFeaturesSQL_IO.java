package org.ogc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one geometry type of the OGC Simple Features well-known text (WKT), such as
 * {@code LINESTRING(151.2 -33.8,151.3 -33.9)}. WKT orders each position as x y, that is longitude
 * then latitude; the Java side works in latitude, longitude order, as the rest of the program does,
 * so both directions swap the two. Only the x and y of a position are written. On reading, a z
 * value is kept as the third entry; an m value is dropped.
 *
 * @param <T> the Java form of the geometry
 */
public abstract class SimpleFeaturesSQL_IO<T> {

	/** the geometry tag, such as "LINESTRING" */
	protected final String tag;

	protected SimpleFeaturesSQL_IO(String tag) {
		this.tag = tag;
	}

	/**
	 * @param wkt the text of a geometry of this type, as ST_AsText gives it
	 * @return the geometry in latitude, longitude order
	 */
	public abstract T parseLatLng(String wkt);

	/**
	 * @param latLng the geometry in latitude, longitude order
	 * @return the geometry as WKT
	 */
	public abstract String toString(T latLng);

	// -----------------------------------------------------------------
	// Reading
	// -----------------------------------------------------------------

	/**
	 * Parses the text after the tag into nested lists: a list per parenthesis level, with one
	 * {latitude, longitude[, z]} array for each position.
	 */
	protected final List<Object> parseTree(String wkt) {
		// The body starts at the first '('.
		String body = stripTag(wkt);
		Parser p = new Parser(wkt, body);
		List<Object> result = p.list();
		p.skipSpace();
		// Trailing text is rejected, e.g. "POINT(1 2))".
		if (p.pos != body.length()) {
			throw new IllegalArgumentException("Unexpected text after the " + tag + ": " + wkt);
		}
		return result;
	}

	/**
	 * @return the text after the tag and its dimension marker, starting with '('; "EMPTY" gives an
	 *         empty list "()"
	 */
	private String stripTag(String wkt) {
		if (wkt == null) {
			throw new IllegalArgumentException("No " + tag + " text");
		}
		String text = SimpleFeaturesSQL.stripSRID(wkt.trim());
		// Only the tag's letters are checked here; anything else after the tag must be '(' or the
		// parser rejects it.
		if (!text.regionMatches(true, 0, tag, 0, tag.length())) {
			throw new IllegalArgumentException("Not a " + tag + ": " + wkt);
		}
		String rest = text.substring(tag.length()).trim();
		String upper = rest.toUpperCase();
		// ZM is tested before Z and M so that "ZM(" does not leave "M(".
		if (upper.startsWith("ZM")) {
			rest = rest.substring(2).trim();
		} else if (upper.startsWith("Z") || upper.startsWith("M")) {
			rest = rest.substring(1).trim();
		}
		if (rest.equalsIgnoreCase("EMPTY")) {
			return "()";
		}
		return rest;
	}

	@SuppressWarnings("unchecked")
	protected static List<double[]> positions(Object node, String wkt) {
		// The parser accepts lists that mix positions and lists, so callers check the shape
		// through positions and children.
		if (!(node instanceof List)) {
			throw new IllegalArgumentException("Expected a list of positions: " + wkt);
		}
		List<double[]> result = new ArrayList<>();
		for (Object o : (List<Object>) node) {
			if (!(o instanceof double[])) {
				throw new IllegalArgumentException("Expected a position: " + wkt);
			}
			result.add((double[]) o);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected static List<Object> children(Object node, String wkt) {
		if (!(node instanceof List)) {
			throw new IllegalArgumentException("Expected a parenthesised list: " + wkt);
		}
		return (List<Object>) node;
	}

	/**
	 * A position list is "x y, x y"; a nested list is "(...), (...)".
	 */
	private static final class Parser {
		private final String wkt;
		private final String s;
		private int pos = 0;

		Parser(String wkt, String s) {
			this.wkt = wkt;
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		void expect(char c) {
			skipSpace();
			if (pos >= s.length() || s.charAt(pos) != c) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + pos + ": " + wkt);
			}
			pos++;
		}

		List<Object> list() {
			expect('(');
			List<Object> result = new ArrayList<>();
			skipSpace();
			// "()" gives an empty list.
			if (pos < s.length() && s.charAt(pos) == ')') {
				pos++;
				return result;
			}
			while (true) {
				skipSpace();
				if (pos < s.length() && s.charAt(pos) == '(') {
					result.add(list());
				} else {
					result.add(position());
				}
				skipSpace();
				// A trailing comma, as in "(1 2,)", fails in position().
				if (pos < s.length() && s.charAt(pos) == ',') {
					pos++;
					continue;
				}
				expect(')');
				return result;
			}
		}

		/** x y [z [m]] as {latitude, longitude[, z]} */
		double[] position() {
			List<Double> values = new ArrayList<>();
			while (true) {
				skipSpace();
				int start = pos;
				// Number characters are taken greedily, so "1-2" is one token. Double.parseDouble
				// then throws NumberFormatException, which is an IllegalArgumentException.
				while (pos < s.length() && "+-.0123456789eE".indexOf(s.charAt(pos)) >= 0) {
					pos++;
				}
				if (start == pos) {
					break;
				}
				values.add(Double.parseDouble(s.substring(start, pos)));
			}
			if (values.size() < 2) {
				throw new IllegalArgumentException("A position needs x and y at " + pos + ": " + wkt);
			}
			if (values.size() == 2) {
				// E.g. "151.2 -33.8" becomes {-33.8, 151.2}.
				return new double[] { values.get(1), values.get(0) };
			}
			// A third value is kept; a fourth and any after it are dropped.
			return new double[] { values.get(1), values.get(0), values.get(2) };
		}
	}

	// -----------------------------------------------------------------
	// Writing
	// -----------------------------------------------------------------

	/**
	 * Appends "(x y,x y,...)" for positions given as {latitude, longitude, ...}.
	 */
	protected static void appendPositions(StringBuilder sb, List<double[]> latLng, boolean closeRing) {
		sb.append('(');
		for (int i = 0; i < latLng.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			appendPosition(sb, latLng.get(i));
		}
		// Latitude and longitude are compared exactly, and an empty list gives "()". E.g.
		// (0,0),(0,1),(1,1) is written (0 0,1 0,1 1,0 0).
		if (closeRing && latLng.size() > 0) {
			double[] first = latLng.get(0);
			double[] last = latLng.get(latLng.size() - 1);
			if (first[0] != last[0] || first[1] != last[1]) {
				sb.append(',');
				appendPosition(sb, first);
			}
		}
		sb.append(')');
	}

	protected static void appendPosition(StringBuilder sb, double[] latLng) {
		// x is the longitude and y the latitude.
		sb.append(number(latLng[1])).append(' ').append(number(latLng[0]));
	}

	/**
	 * Plain decimal notation without exponent or trailing zeros, e.g. 151.2 or 0.00001.
	 */
	protected static String number(double value) {
		// WKT has no form for NaN or infinity.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("Not a coordinate: " + value);
		}
		// Zero, including -0.0, is written as "0".
		if (value == 0) {
			return "0";
		}
		// valueOf goes through Double.toString, so 151.2 stays 151.2. toPlainString writes 1E-5 as
		// 0.00001 and 100.0 as 100.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
