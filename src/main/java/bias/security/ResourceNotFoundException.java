package bias.security;

/**
 * Thrown when a resource name is not registered in the realm.
 */
public class ResourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String resourceName) {
		// The name is appended as given, so a null name reads "null".
		super("Resource not found: " + resourceName);
	}
}
