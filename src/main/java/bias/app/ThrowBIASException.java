/*
 * A static helper raises StreamNotFoundException carrying the given topic name.
 */
package bias.app;

import bias.app.contman.StreamNotFoundException;

/**
 * Throws the framework's exceptions.
 */
public class ThrowBIASException {

	/**
	 * It never returns normally, yet callers still need their own return after it.
	 */
	public static void streamNotFound(String topicName) throws StreamNotFoundException {
		throw new StreamNotFoundException(topicName);
	}
}
