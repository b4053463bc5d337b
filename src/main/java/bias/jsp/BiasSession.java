package bias.jsp;

import bias.app.PlainApplication;
import bias.security.User;

import java.io.Serializable;

/**
 * The login of a user to an application, kept in the HTTP session under BiasSession.KEY.
 */
public class BiasSession implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the HTTP session attribute that holds the login */
	public static final String KEY = "BIAS_SESSION";

	/**
	 * Null for a request without a login.
	 */
	private final User user;
	/**
	 * Transient: not serialized, so it is null in a session restored from storage.
	 */
	private final transient PlainApplication application;

	/**
	 * @param user the user, or null for a request without a login
	 */
	public BiasSession(User user, PlainApplication application) {
		this.user = user;
		this.application = application;
	}

	public User getUser() {
		return user;
	}

	public PlainApplication getApplication() {
		return application;
	}
}
