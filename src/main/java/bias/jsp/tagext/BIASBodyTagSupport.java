package bias.jsp.tagext;

import jakarta.servlet.jsp.tagext.BodyTagSupport;

/**
 * The base of the framework's tags with a body.
 */
public class BIASBodyTagSupport extends BodyTagSupport {
	/**
	 * Tags are serializable through BodyTagSupport, so the version id is fixed.
	 */
	private static final long serialVersionUID = 1L;
}
