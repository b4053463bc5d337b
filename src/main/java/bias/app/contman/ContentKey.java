package bias.app.contman;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The key of a content item: named parts with text values, in the order they were added. As a
 * search key, its parts are the values an item must have.
 */
public class ContentKey implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps insertion order; replacing a part keeps its first position.
	 */
	private final Map<String, String> parts = new LinkedHashMap<String, String>();

	public ContentKey() {
	}

	/**
	 * Sets a part; a part of that name is replaced.
	 */
	public void addPart(String name, String value) {
		// A null value is kept as a part. getPart returns null for it just as for a missing part.
		parts.put(name, value);
	}

	public void addPart(String name, int value) {
		addPart(name, Integer.toString(value));
	}

	public void addPart(String name, boolean value) {
		addPart(name, Boolean.toString(value));
	}

	public void addPart(String name, double value) {
		// Double.toString writes 2.0 as "2.0" and 1e7 as "1.0E7".
		addPart(name, Double.toString(value));
	}

	/**
	 * The value of the part, or null when the key has none.
	 */
	public String getPart(String name) {
		return parts.get(name);
	}

	/**
	 * True only for a part whose value is "true" (any case).
	 */
	public boolean getPartAsBoolean(String name) {
		return Boolean.parseBoolean(getPart(name));
	}

	/**
	 * The part as a whole number; a decimal part (as addPart(String, double) writes) is cut off.
	 * @throws NumberFormatException when the part is missing or not a number
	 */
	public int getPartAsInt(String name) {
		// Parsed as a double, so "2.0" gives 2, "2.9" gives 2 and "-2.9" gives -2. Values outside
		// int clamp to Integer.MIN_VALUE or MAX_VALUE.
		return (int) Double.parseDouble(getPart(name));
	}

	/**
	 * The names of the parts, in the order they were added.
	 */
	public Set<String> getPartNames() {
		// The map's own key view, not a copy: removing a name from it removes the part.
		return parts.keySet();
	}
}
