package com.google.maps;

/**
 * Settings for the Google Maps JavaScript API that the program's map pages load.
 */
public final class ScriptWriter {

	/**
	 * The API key used when the setting google.map.key is not given. No key ships with the
	 * program: this empty default loads the maps script without a key, and each installation
	 * sets its own key in google.map.key.
	 */
	public static final String WELLALIN_KEY = "";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private ScriptWriter() {
	}
}
