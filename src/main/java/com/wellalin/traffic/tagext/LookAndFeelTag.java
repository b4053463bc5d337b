/*
 * Picks a look-and-feel widget by its display type, binds it to the page descriptor of the current
 * request, and prints it into the page. The page id comes from the actionid request parameter,
 * with userprofile as the fallback. An unknown display type or page id is reported through
 * ThrowWimnetException, and every exception is rethrown as a JspException. The optional param is
 * handed untouched to the widget's init, which runs before print.
 */
package com.wellalin.traffic.tagext;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.tagext.BIASTagSupport;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.laf.LookAndFeelWidget;
import com.wellalin.traffic.tagext.laf.MapWidget;
import com.wellalin.traffic.tagext.laf.PageDescriptor;
import com.wellalin.traffic.tagext.laf.ReportResultParamsDisplay;
import com.wellalin.traffic.tagext.laf.UDVCSelectWidget;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;

public final class LookAndFeelTag extends BIASTagSupport {
	
	public static final long serialVersionUID = 3L;
	
	
// Constant
	public static final String DEFAULT_PAGEID_PARAMETER	= "actionid";	//request parameter naming the page
	public static final String DEFAULT_HOMEPAGE 		= "userprofile";	//page used when no page is requested

	private String displayType;
	private Object param;

	public void setDisplaytype(String value) {

		displayType = value;
	}
// here just for the sake of completeness
	public String getDisplaytype() { return displayType; }

/**
 * Extra paramater for the LookAndFeel widget, handed to the widget on init.
 * @param value the paramter for the LookAndFeelWidget.
 */
	public void setParam(Object value) { 
		param = value; 
	}

	public LookAndFeelTag() {
		super();
	}
	

	public int doStartTag() throws JspException {
		
		try {
			
			// Rejected before getDisplay, which calls equalsIgnoreCase on the type.
			if (displayType == null) 
				ThrowWimnetException.displayTypeNotValid(null);

			LookAndFeelWidget toDisplay = getDisplay(displayType);
			
			if (toDisplay != null) {

				HttpServletRequest httpreq = (HttpServletRequest) pageContext.getRequest();
				BIASServletRequestWrapper request = WimnetWebHelper.getRequest(httpreq);

				// With no actionid parameter the lookup uses DEFAULT_HOMEPAGE, so a bare request
				// resolves to the user profile page.
				String actionid = request.getParameter(DEFAULT_PAGEID_PARAMETER, DEFAULT_HOMEPAGE);
				PageDescriptor descriptor = WimnetWebHelper.getWimnetService().getScreens().getDescriptor(actionid);

				if (descriptor == null)
					ThrowWimnetException.actionNotFound(actionid);
			
				toDisplay.init(descriptor, request, httpreq, param);
				toDisplay.print(pageContext.getOut());
			} else {
				ThrowWimnetException.displayTypeNotValid(displayType);
			}
			
		} catch(Exception e) {
			throw new JspException(e);
		}
		
		getParent();
		// The tag's body is rendered after the widget output.
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Matches case-insensitively, so "Map" and "MAP" both give a new MapWidget. Navigation widgets
	 * come from the service's customization factory rather than being built here. Any other type
	 * yields null, which doStartTag reports as an invalid display type.
	 */
	private LookAndFeelWidget getDisplay(String displayType) throws Exception {
		LookAndFeelWidget result = null;
		if (displayType.equalsIgnoreCase("navigation"))
			result = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getNavigationWidget();
		else if (displayType.equalsIgnoreCase("map"))
			result = new MapWidget();
		else if (displayType.equalsIgnoreCase("reportresultblock"))
			result = new ReportResultParamsDisplay();
		else if (displayType.equalsIgnoreCase("udvcselect"))
			result = new UDVCSelectWidget();
		return result;
	}
}
