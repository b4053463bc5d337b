/*
 * Gates its JSP body on the product license, or prints a license property. With validate true, the
 * default, the body is included only when the module named by property has a value equal to the
 * given value. With validate false the property's value is printed and the body is skipped.
 */
package com.wellalin.traffic.tagext;

import bias.jsp.tagext.BIASBodyTagSupport;

import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.licensing.ProductLicense;

import jakarta.servlet.jsp.JspException;

public class LicenseTag extends BIASBodyTagSupport {
		
	private static final long serialVersionUID = 1L;

	private String property, _value;

	public void setProperty(String value) { property = value; }
	public void setValue(String name) { _value = name; }

	private boolean validate = true;
	public void setValidate(boolean _boolean) {
		this.validate = _boolean;
	}
	
	public LicenseTag() {
	}

	public int doStartTag() throws JspException {
		
		try {
			ProductLicense license = WimnetWebHelper.getWimnetService().getLicense().getLicenseData();
			if (validate) {
				// Any exception here, such as a missing module, falls to the empty catch and ends
				// in SKIP_BODY.
				if (license.getModule(property).getValue().equals(_value)) {
					return EVAL_BODY_INCLUDE;
				} else {
					return SKIP_BODY;
				}
			} else {
				pageContext.getOut().print(license.getProperty(property));
			}
		}catch(Exception _ex) { 
		} finally {
			getParent();
		}
		
		return SKIP_BODY;
	}
	
}
