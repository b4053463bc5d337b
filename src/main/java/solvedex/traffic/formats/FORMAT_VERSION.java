package solvedex.traffic.formats;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the traffic data format that a program may extend at start-up: other names that
 * files use for the well-known classification systems.
 */
public final class FORMAT_VERSION {

	/**
	 * This map is concurrent, so synonyms may be added while other threads look names up.
	 */
	private static final ConcurrentHashMap<String, WKClassificationSystemName> SYNONYMS = new ConcurrentHashMap<String, WKClassificationSystemName>();

	private FORMAT_VERSION() {
	}

	/**
	 * Makes a name stand for a well-known system when files are read, e.g. "Scheme F2" for
	 * fhwaschemef. Names are matched in any case; a later synonym replaces an earlier one.
	 */
	public static void addWKClassificationSystemNameSynonym(String synonym, WKClassificationSystemName name) {
		// Keys are lower-cased on both put and get, which makes the match ignore case. A null
		// synonym throws NullPointerException.
		SYNONYMS.put(synonym.toLowerCase(), name);
	}

	/** @return the system the name stands for, or null */
	static WKClassificationSystemName getWKClassificationSystemNameSynonym(String synonym) {
		return SYNONYMS.get(synonym.toLowerCase());
	}
}
