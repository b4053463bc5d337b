package com.ixnovia.io.json;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed access to a parsed JSON object (a Map). Number getters accept JSON numbers and numeric
 * strings. A getter with a default returns it when the key is missing (or null); one without
 * throws IllegalArgumentException for a missing key, except getString, getObject and getArray,
 * which return null.
 */
public class JSONObjectFacade {

	private final Map<?, ?> map;

	public JSONObjectFacade(Map<?, ?> map) {
		this.map = map;
	}

	/** The wrapped map. */
	Map<?, ?> map() {
		return map;
	}

	@SuppressWarnings("unchecked")
	public Set<String> keySet() {
		// Unchecked cast. It holds only while the keys are Strings, as json-simple produces them.
		return (Set<String>) map.keySet();
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public int getInt(String key) {
		// intValue truncates, so 2.9 gives 2, and a long outside the int range wraps around.
		return toNumber(key, required(key)).intValue();
	}

	public int getInt(String key, int defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : toNumber(key, value).intValue();
	}

	public long getLong(String key) {
		return toNumber(key, required(key)).longValue();
	}

	public long getLong(String key, long defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : toNumber(key, value).longValue();
	}

	public double getDouble(String key) {
		return toNumber(key, required(key)).doubleValue();
	}

	public double getDouble(String key, double defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : toNumber(key, value).doubleValue();
	}

	/** A JSON boolean, or a string read with Boolean.parseBoolean. */
	public boolean getBoolean(String key) {
		return toBoolean(required(key));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : toBoolean(value);
	}

	/** The nested object, or null when the key is missing. */
	public JSONObjectFacade getObject(String key) {
		Object value = map.get(key);
		// A value that is not an object throws ClassCastException. getArray does the same for
		// non-arrays.
		return value == null ? null : new JSONObjectFacade((Map<?, ?>) value);
	}

	/** The nested array, or null when the key is missing. */
	public JSONArrayFacade getArray(String key) {
		Object value = map.get(key);
		return value == null ? null : new JSONArrayFacade((List<?>) value);
	}

	private Object required(String key) {
		Object value = map.get(key);
		// A key present with a JSON null counts as missing.
		if (value == null) {
			throw new IllegalArgumentException("Missing JSON value: " + key);
		}
		return value;
	}

	static Number toNumber(Object key, Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		// value must not be null. A null gives NullPointerException, which
		// JSONArrayFacade.getDouble documents.
		String text = value.toString().trim();
		try {
			// Text without '.', 'e' or 'E' is read as a Long: "42" gives 42L, while "4.2e1" gives
			// 42.0.
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
				return Long.valueOf(text);
			}
			return Double.valueOf(text);
		} catch (NumberFormatException ex) {
			throw new NumberFormatException("JSON value " + key + " is not a number: " + text);
		}
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Any text other than "true" (case ignored) is false, so "yes" and "1" both read as false.
		return Boolean.parseBoolean(value.toString().trim());
	}
}
