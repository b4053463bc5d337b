package bias.jsp;

import bias.app.Application;
import bias.security.User;

import jakarta.servlet.http.HttpSession;

/**
 * Logs users in and out of the HTTP session.
 */
public class UserManager {

	/**
	 * Stores a login of the user to the application in the HTTP session, replacing any other.
	 *
	 * @param logLogin whether the login is written to the user log
	 */
	public static BiasSession createSession(User user, Application app, HttpSession session, boolean logLogin) {
		BiasSession result = new BiasSession(user, app);
		// Setting the attribute under BiasSession.KEY replaces any earlier login held by this
		// session.
		session.setAttribute(BiasSession.KEY, result);
		if (logLogin)
			app.getLogger().logUser(user.getName(), "login", session.getId());
		return result;
	}

	/**
	 * Ends the login of the request's session and the session itself.
	 */
	public static void killSession(BIASServletRequest request) {
		// Passing false avoids creating a session only to end it; without one there is nothing to
		// log out.
		HttpSession session = request.getHttpRequest().getSession(false);
		if (session == null)
			return;
		BiasSession bs = (BiasSession) session.getAttribute(BiasSession.KEY);
		// Logout is logged only when the stored login has a user and an Application whose logger
		// can record it.
		if (bs != null && bs.getUser() != null && bs.getApplication() instanceof Application)
			((Application) bs.getApplication()).getLogger().logUser(bs.getUser().getName(), "logout", session.getId());
		session.removeAttribute(BiasSession.KEY);
		session.invalidate();
	}
}
