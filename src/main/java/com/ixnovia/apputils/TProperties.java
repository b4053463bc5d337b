package com.ixnovia.apputils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * An ordered list of TProperty values that may hold named sub-lists, so a settings tree can be
 * stored and edited. Iteration gives the entries in the order they were added: each one is a
 * TProperty or a nested TProperties.
 */
public class TProperties implements Iterable<Object> {

	private final String name;
	/**
	 * Properties and sub-lists share one key space, so a property and a sub-list of the same name
	 * replace each other. A replaced key keeps its first position.
	 */
	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	public TProperties() {
		this(null);
	}

	/**
	 * @param name the name under which this list is kept when it is a sub-list
	 */
	public TProperties(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds the property, replacing any entry with the same id.
	 */
	public void put(TProperty p) {
		entries.put(p.getId(), p);
	}

	/**
	 * Adds the sub-list under its name, replacing any entry with that name.
	 */
	public void put(TProperties sub) {
		entries.put(sub.getName(), sub);
	}

	/**
	 * Adds every entry of the other list; entries with the same id are replaced.
	 */
	public void putAll(TProperties other) {
		// Copies references: both lists then share the same TProperty and sub-list objects.
		entries.putAll(other.entries);
	}

	/**
	 * Adds every entry of the flat list as a text property.
	 */
	public void putAll(Properties props) {
		// Includes the flat list's defaults; the order of the names is not defined.
		for (String key : props.stringPropertyNames()) {
			setProperty(key, props.getProperty(key));
		}
	}

	/**
	 * Sets the value of the named property, adding the property when it is new.
	 * @return the property, so its title and units can be set
	 */
	public TProperty setProperty(String id, String value) {
		TProperty p = getProperty(id);
		// Also null when the id names a sub-list, which the new property then replaces.
		if (p == null) {
			p = new TProperty(id);
			put(p);
		}
		p.setValue(value);
		return p;
	}

	/**
	 * @return the named property, or null when there is none (or the name is a sub-list)
	 */
	public TProperty getProperty(String id) {
		Object o = entries.get(id);
		return (o instanceof TProperty) ? (TProperty) o : null;
	}

	/**
	 * @return the value of the named property, or defaultValue when it is missing or has no value
	 */
	public String getProperty(String id, String defaultValue) {
		TProperty p = getProperty(id);
		if (p == null || p.getValue() == null) {
			return defaultValue;
		}
		return p.getValue();
	}

	/**
	 * @return the value as a whole number, or defaultValue when it is missing or not a whole number
	 */
	public int getProperty(String id, int defaultValue) {
		TProperty p = getProperty(id);
		try {
			// asInt also throws NumberFormatException for a missing value, which gives
			// defaultValue too; " 12 " reads as 12.
			return p == null ? defaultValue : p.asInt();
		}
		catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return the value as a number, or defaultValue when it is missing or not a number
	 */
	public double getProperty(String id, double defaultValue) {
		TProperty p = getProperty(id);
		try {
			// Accepts whatever Double.parseDouble does, such as "1e3" and "NaN".
			return p == null ? defaultValue : p.asDouble();
		}
		catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return the named sub-list, or null when there is none
	 */
	public TProperties getSubProperties(String name) {
		Object o = entries.get(name);
		return (o instanceof TProperties) ? (TProperties) o : null;
	}

	/**
	 * @return the properties of this list (not of its sub-lists) that have a value, as a flat list
	 */
	public Properties toSimpleProperties() {
		Properties result = new Properties();
		// Sub-lists and properties without a value are left out.
		for (Object o : entries.values()) {
			if (o instanceof TProperty) {
				TProperty p = (TProperty) o;
				if (p.getValue() != null) {
					result.setProperty(p.getId(), p.getValue());
				}
			}
		}
		return result;
	}

	@Override
	public Iterator<Object> iterator() {
		// A live view; remove through the iterator deletes the entry.
		return entries.values().iterator();
	}
}
