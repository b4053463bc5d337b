package bias.app;

/**
 * The base of a service that an application runs (ApplicationServices.addService): it knows its
 * application and is started by init().
 */
public abstract class ServiceImplBase {
	private Application application;

	/**
	 * Starts the service once it knows its application.
	 */
	public abstract void init() throws Throwable;

	/**
	 * Package-private so that addService sets it, always before init.
	 */
	void setApplication(Application app) {
		this.application = app;
	}

	public Application getApplication() {
		return application;
	}

	protected void debug(String message) {
		// application is null until setApplication, so this works only from init on.
		application.getLogger().debug(this, message);
	}
}
