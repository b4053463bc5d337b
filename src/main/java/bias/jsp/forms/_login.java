package bias.jsp.forms;

import bias.app.Application;
import bias.jsp.BiasSession;
import bias.jsp.UserManager;
import bias.security.User;

import jakarta.servlet.http.HttpSession;

/**
 * Logs a user in with the name and password kept in the application's realm.
 */
public class _login {

	public _login() {
	}

	/**
	 * Checks the password and, when it matches, logs the user (with its attributes and groups)
	 * in to the session.
	 *
	 * @throws SecurityException for an unknown user or a wrong password
	 */
	public BiasSession doLogonNormal(String userName, String password, Application app, HttpSession session) throws Exception {
		User user = app.getRealm().getAuthentication().authenticate(userName, password);
		// Attributes and groups are read only after authenticate succeeds, so a failed login reads
		// nothing more.
		app.getRealm().getElementManager().getUserAttributes(user);
		user.getGroups().add(app.getRealm().getElementManager().getGroupsForUser(user.getName()));
		// true writes the login to the user log; any earlier login in this session is replaced.
		return UserManager.createSession(user, app, session, true);
	}
}
