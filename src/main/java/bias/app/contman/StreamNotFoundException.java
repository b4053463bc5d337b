package bias.app.contman;

/**
 * Thrown when an application has no content topic (stream) of a name.
 */
public class StreamNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message names the missing topic; being checked, the exception must be caught or declared
	 * by callers.
	 */
	public StreamNotFoundException(String topicName) {
		super("Content stream not found: " + topicName);
	}
}
