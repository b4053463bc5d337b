package org.ogc;

/**
 * The geometry types of the OGC Simple Features (SQL option) well-known text, as PostGIS reads
 * them with ST_GeomFromText and writes them with ST_AsText. Positions are handed in and out in
 * latitude, longitude order; the text holds them as longitude latitude (x y).
 */
public final class SimpleFeaturesSQL {

	public static final POINT_IO POINT = new POINT_IO();
	public static final LINESTRING_IO LINESTRING = new LINESTRING_IO();
	public static final POLYGON_IO POLYGON = new POLYGON_IO();
	public static final MULTILINESTRING_IO MULTILINESTRING = new MULTILINESTRING_IO();
	public static final MULTIPOLYGON_IO MULTIPOLYGON = new MULTIPOLYGON_IO();

	private static final SimpleFeaturesSQL_IO<?>[] ALL = { POINT, LINESTRING, POLYGON, MULTILINESTRING, MULTIPOLYGON };

	private SimpleFeaturesSQL() {
	}

	/**
	 * Picks the reader for the geometry type that the text names, e.g. POLYGON_IO for
	 * "POLYGON((...))". An EWKT "SRID=n;" prefix is allowed.
	 *
	 * @return null when the text is null or names another geometry type
	 */
	public static SimpleFeaturesSQL_IO<?> getParser(String wkt) {
		if (wkt == null) {
			return null;
		}
		String text = stripSRID(wkt.trim());
		int end = 0;
		// The type is the leading run of letters, so "POLYGON Z ((" gives "POLYGON" and
		// "POLYGONZ((" gives "POLYGONZ".
		while (end < text.length() && Character.isLetter(text.charAt(end))) {
			end++;
		}
		String type = text.substring(0, end);
		for (SimpleFeaturesSQL_IO<?> io : ALL) {
			if (io.tag.equalsIgnoreCase(type)) {
				return io;
			}
		}
		// a dimension marker written without a space, e.g. LINESTRINGZ
		for (SimpleFeaturesSQL_IO<?> io : ALL) {
			// Only Z, M or ZM may follow the tag, so MULTIPOLYGON never matches the POLYGON tag
			// here.
			String rest = type.length() > io.tag.length() ? type.substring(io.tag.length()) : null;
			if (rest != null && type.regionMatches(true, 0, io.tag, 0, io.tag.length())
					&& (rest.equalsIgnoreCase("Z") || rest.equalsIgnoreCase("M") || rest.equalsIgnoreCase("ZM"))) {
				return io;
			}
		}
		return null;
	}

	/** drops a leading EWKT "SRID=4326;" */
	static String stripSRID(String text) {
		// Any SRID value is dropped, not only 4326. Text without a ';' is returned unchanged.
		if (text.regionMatches(true, 0, "SRID=", 0, 5)) {
			int semi = text.indexOf(';');
			if (semi > 0) {
				return text.substring(semi + 1).trim();
			}
		}
		return text;
	}
}
