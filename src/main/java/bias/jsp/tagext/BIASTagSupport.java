package bias.jsp.tagext;

import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * The base of the framework's tags without a body.
 */
public class BIASTagSupport extends TagSupport {
	private static final long serialVersionUID = 1L;
}
