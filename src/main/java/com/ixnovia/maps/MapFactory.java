package com.ixnovia.maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads street directory maps by name from their definitions on the class path, at
 * com/ixnovia/maps/NAME.properties (see {@link SDMapImage} for the keys).
 */
public final class MapFactory {

	private MapFactory() {
	}

	/**
	 * @throws IllegalArgumentException when there is no definition of that name
	 * @throws IOException when the definition cannot be read
	 */
	public static SDMapImage create(String name) throws IOException {
		// Names are trimmed and lower-cased, so " Foo " loads foo.properties. toLowerCase uses the
		// default locale.
		String resource = name.trim().toLowerCase() + ".properties";
		// A name without a leading slash resolves against this class's package, com/ixnovia/maps.
		try (InputStream in = MapFactory.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalArgumentException("No street directory map definition com/ixnovia/maps/" + resource);
			}
			Properties definition = new Properties();
			definition.load(in);
			// The name is passed on as given, untrimmed, and appears in that map's messages.
			return new SDMapImage(name, definition);
		}
	}
}
