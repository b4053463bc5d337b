package org.w3c.pwa;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web application manifest (W3C Web Application Manifest): the members a browser reads to
 * install the application. Members that are not set are left out, so the browser's defaults
 * apply.
 */
public class PWAManifest {

	private String name;
	private String shortName;

	/**
	 * @param value the "name" member: the application's full name
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * @param value the "short_name" member: the name shown where space is short, such as under an
	 *            icon
	 */
	public void setShortName(String value) {
		this.shortName = value;
	}

	/**
	 * @return the manifest's members under their JSON names, ready to be written as the JSON
	 *         object of the manifest
	 */
	public Map<String, Object> asMap() {
		// Insertion order is kept, so name is written before short_name.
		Map<String, Object> result = new LinkedHashMap<>();
		// A null member is left out, but an empty string is written as it is.
		if (name != null) {
			result.put("name", name);
		}
		if (shortName != null) {
			result.put("short_name", shortName);
		}
		return result;
	}
}
