package bias.jsp.tagext;

import bias.app.Application;
import bias.jsp.forms.BIASAction;

/**
 * Finds the actions that pages post to.
 */
public class ActionTag extends BIASTagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * The action registered under the id in the application's web flow service.
	 *
	 * @throws Exception when no action has that id
	 */
	public static BIASAction getAction(String actionId, Application app) throws Exception {
		BIASAction result = app.getServices().getWebFlowService().getBIASAction(actionId);
		// An unknown id fails here, so callers can use the result without a null check.
		if (result == null)
			throw new Exception("Action not found: " + actionId);
		return result;
	}
}
