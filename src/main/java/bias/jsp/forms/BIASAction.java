package bias.jsp.forms;

import bias.app.Application;
import bias.jsp.BIASServletRequest;

/**
 * An action that a form posts to: it does its work from the request's parameters and returns its
 * result id.
 */
public abstract class BIASAction {

	/**
	 * Each action chooses its result id; _addUser, for one, returns the new user's id.
	 */
	public abstract String doProcess(Application application, BIASServletRequest request) throws Exception;
}
