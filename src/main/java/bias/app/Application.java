package bias.app;

import bias.app.log.ApplicationLogger;
import bias.security.Realm;

/**
 * An application with its security realm, its log and its services. The realm's admin user and
 * group are named by bias.security.adminuser and bias.security.admingroup ("admin" by default);
 * bias.security.adminpassword is the admin user's password when the realm creates it.
 * bias.debug=true prints the log's debug messages.
 */
public class Application extends PlainApplication {
	private final Realm realm;
	private final ApplicationLogger logger;
	private final ApplicationServices services;

	public Application(String name) throws Exception {
		super(name);
		// The admin password setting has no default, so it is null when unset.
		this.realm = new Realm(name,
			BIASConfiguration.getProperty("bias.security.adminuser", "admin"),
			BIASConfiguration.getProperty("bias.security.admingroup", "admin"),
			BIASConfiguration.getProperty("bias.security.adminpassword"));
		// Only "true" in any case turns debug on; any other value, or none, leaves it off.
		this.logger = new ApplicationLogger(name, Boolean.parseBoolean(BIASConfiguration.getProperty("bias.debug", "false")));
		// Built last because it is handed this application, whose realm and logger are set by
		// then.
		this.services = new ApplicationServices(this);
	}

	public Realm getRealm() {
		return realm;
	}

	public ApplicationLogger getLogger() {
		return logger;
	}

	public ApplicationServices getServices() {
		return services;
	}

	public BIAS.Clock getClock() {
		return BIAS.getClock();
	}
}
