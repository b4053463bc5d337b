package bias.jsp;

import bias.security.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Helpers for pages.
 */
public class WebHelper {

	/**
	 * The user logged in to the request's session, or null.
	 */
	public static User getUser(HttpServletRequest request) {
		// Passing false keeps a page that only reads the user from creating a session.
		HttpSession session = request.getSession(false);
		if (session == null)
			return null;
		BiasSession bs = (BiasSession) session.getAttribute(BiasSession.KEY);
		return bs == null ? null : bs.getUser();
	}
}
