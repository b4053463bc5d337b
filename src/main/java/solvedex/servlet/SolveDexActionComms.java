package solvedex.servlet;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The parameters of a request to a wizard page.
 */
public class SolveDexActionComms {
	private final HttpServletRequest request;

	public SolveDexActionComms(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The parameter's value, or null.
	 */
	public String getParameter(String name) {
		// For a parameter sent more than once, this gives the first value.
		return request.getParameter(name);
	}
}
