package com.ixnovia.apputils.config;

import java.util.Properties;

/**
 * Picks groups of entries out of a flat properties list whose names are dotted paths, such as
 * "error.7" and "item.7".
 */
public class PropertyNavigator {

	private final Properties props;

	public PropertyNavigator(Properties props) {
		this.props = props;
	}

	/**
	 * @return the entries whose names start with prefix, under their full names
	 */
	public Properties startingWith(String prefix) {
		Properties result = new Properties();
		for (String name : props.stringPropertyNames()) {
			// A plain text prefix: "item.7" also matches "item.70". An empty prefix matches
			// everything, defaults included.
			if (name.startsWith(prefix)) {
				result.setProperty(name, props.getProperty(name));
			}
		}
		return result;
	}
}
