package solvedex.traffic.formats;

/**
 * Thrown when traffic data or its description breaks the rules of the traffic data format.
 */
public class GCTrafficFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so callers must catch a format error or declare it.
	 */
	public GCTrafficFormatException(String message) {
		super(message);
	}
}
