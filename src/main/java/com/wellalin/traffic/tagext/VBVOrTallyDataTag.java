/*
 * Includes its JSP body depending on the kind of data a monitoring station collects. The datatype
 * is compared in lower case. A datatype starting with vbv includes the body only for a VBV
 * station, and any other datatype includes it only for a tallies-only station.
 */
package com.wellalin.traffic.tagext;

import bias.jsp.tagext.BIASBodyTagSupport;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;

public class VBVOrTallyDataTag extends BIASBodyTagSupport {
	
	private static final long serialVersionUID = 1L;

	private String dataType;
	public void setDatatype(String value) {
		this.dataType = value.toLowerCase();
	}
	
	private TrafficMonitoringStation nav = null;
	public void setSite(TrafficMonitoringStation site) {
		this.nav = site;
	}

	public VBVOrTallyDataTag() {
	}

	public int doStartTag() throws JspException { 
	
		if (nav == null) {	// if not preset manually from a call by another tag, get the Nav if any:
			LocationContext cont = WimnetWebHelper.getLocationContext((HttpServletRequest) pageContext.getRequest());
			nav = cont.getSite();
		}
		try {
			if  (dataType.startsWith("vbv")) {
				return nav.isVBV() ? EVAL_BODY_INCLUDE : SKIP_BODY;
			} else {
				return nav.isTalliesOnly() ? EVAL_BODY_INCLUDE : SKIP_BODY;
			}

		}catch(Exception _ex) {
		} finally {
			// Cleared in finally so that a site set by another tag, or looked up from the request,
			// is not reused by the next call on this tag instance.
			nav = null;
		}
		
		return SKIP_BODY;
	}

}
