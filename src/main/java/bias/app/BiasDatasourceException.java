package bias.app;

/**
 * A data source of the framework could not be reached; it names the server and the data source
 * and keeps the original failure.
 */
public class BiasDatasourceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String server;
	private final String datasource;
	private final Exception original;

	public BiasDatasourceException(String server, String datasource, Exception original) {
		// original must not be null, since its message is read here. It is also the cause, so
		// getCause and getOriginal agree.
		super("Data source " + datasource + " on " + server + " is not available: " + original.getMessage(), original);
		this.server = server;
		this.datasource = datasource;
		this.original = original;
	}

	public String getServer() {
		return server;
	}

	public String getDatasource() {
		return datasource;
	}

	public Exception getOriginal() {
		return original;
	}
}
