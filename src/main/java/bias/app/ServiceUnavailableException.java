package bias.app;

/**
 * A service of an application could not start or cannot do its work; the cause tells why.
 */
public class ServiceUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param app the application of the service, or null when there is none yet
	 */
	public ServiceUnavailableException(Application app, String serviceName, Throwable cause) {
		// For example, "Service messages of shop is not available: No mail server is set…". Null
		// parts are left out.
		super("Service " + serviceName + (app == null ? "" : " of " + app.getName()) + " is not available"
			+ (cause == null ? "" : ": " + cause.getMessage()), cause);
	}
}
