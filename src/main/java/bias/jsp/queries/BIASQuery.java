package bias.jsp.queries;

import bias.app.Application;
import bias.app.contman.WebContentList;
import bias.security.User;

/**
 * A query that a page runs (see ContentQueryTag): it lists content for the user it runs for.
 */
public abstract class BIASQuery {
	/** the application the query reads from */
	protected Application app;
	/** the user the query runs for */
	protected User user;

	public abstract WebContentList query() throws Exception;

	/**
	 * Sets the user the query runs for.
	 */
	public void setUser(User value) {
		user = value;
	}
}
