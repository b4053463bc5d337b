/*
 * Deprecated JSP tag that renders nothing: doStartTag always returns SKIP_BODY, so its body is
 * never evaluated.
 */
package com.wellalin.traffic.tagext;

import bias.jsp.tagext.BIASBodyTagSupport;

import jakarta.servlet.jsp.JspException;

@Deprecated
public class SiteGroupSelectTag extends BIASBodyTagSupport 
{

	private static final long serialVersionUID = 1L;

	public SiteGroupSelectTag()
	{
	}

	public int doStartTag() throws JspException
	{
		return SKIP_BODY;
	}

}
