package bias.jsp.tagext;

import bias.jsp.WebHelper;
import bias.security.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * The base of the framework's tags without a body.
 */
public class BIASTagSupport extends TagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * The user of the page's session.
	 */
	protected User getUser() {
		// Null when the page has no session or no login; no session is created here.
		return WebHelper.getUser((HttpServletRequest) pageContext.getRequest());
	}

	/**
	 * Reports an error of the tag to the servlet log, with its stack trace when trace is true.
	 */
	protected void error(Exception ex, boolean trace) {
		// Without a trace only the class name and the exception's text are logged.
		if (trace)
			pageContext.getServletContext().log(getClass().getName(), ex);
		else
			pageContext.getServletContext().log(getClass().getName() + ": " + ex);
	}
}
