package bias.jsp.tagext;

import bias.jsp.WebHelper;
import bias.jsp.queries.BIASQuery;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a registered query for the page's user and puts its result (a WebContentList) in the page
 * attribute named by "var". The query is named by the attribute "query".
 */
public class ContentQueryTag extends BIASBodyTagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * One shared instance per key serves every page, so each run must lock its query.
	 */
	private static final Map<String, BIASQuery> queries = new HashMap<String, BIASQuery>();

	private String query;
	private String var;

	/**
	 * Registers the query under the key; a query of that key is replaced.
	 */
	public static void addQuery(String key, BIASQuery value) {
		synchronized (queries) {
			queries.put(key, value);
		}
	}

	public void setQuery(String value) {
		query = value;
	}

	public void setVar(String value) {
		var = value;
	}

	@Override
	public int doStartTag() throws JspException {
		BIASQuery q;
		synchronized (queries) {
			// An unregistered name finds nothing and fails just below.
			q = queries.get(query);
		}
		if (q == null)
			throw new JspException("Query not found: " + query);
		try {
			// The query holds the user and request in fields; the lock keeps two pages from mixing
			// them between setting and running.
			synchronized (q) {
				HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
				q.setUser(WebHelper.getUser(request));
				q.setRequest(request);
				pageContext.setAttribute(var, q.query());
			}
		} catch (Exception ex) {
			throw new JspException(ex);
		}
		// The body runs after the result is stored, so it can read the var attribute.
		return EVAL_BODY_INCLUDE;
	}
}
