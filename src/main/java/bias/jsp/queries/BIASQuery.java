package bias.jsp.queries;

import bias.app.Application;
import bias.app.contman.WebContentList;
import bias.jsp.BIASServletRequest;
import bias.security.User;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A query that a page runs (see ContentQueryTag): it lists content for the user it runs for.
 */
public abstract class BIASQuery {
	/** the application the query reads from */
	protected Application app;
	/** the user the query runs for */
	protected User user;
	/** the request of the page whose tag runs the query: the query reads its parameters */
	protected BIASServletRequest tag;

	/**
	 * Runs with the user and request set beforehand; ContentQueryTag sets both under the query's
	 * lock.
	 */
	public abstract WebContentList query() throws Exception;

	/**
	 * Sets the user the query runs for.
	 */
	public void setUser(User value) {
		user = value;
	}

	/**
	 * Sets the request of the page that runs the query.
	 */
	public void setRequest(HttpServletRequest value) throws Exception {
		// The wrapper is built with app as it is at this call, so app must be set before the
		// request.
		tag = new BIASServletRequest(value, app);
	}
}
