/*
 * Merges submitted form fields into a report template's extra properties and stores them; the
 * template id comes from macroid, and actionid and macroid are removed so that neither is copied.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.templates.Template;

import java.util.Properties;

public class _UpdateReportTemplate extends WIMNetAction
{	public String doProcess(Application app,BIASServletRequestWrapper request,WimnetProgressMeter meter)throws Exception  
	{
		String templateid=request.assertString("macroid");
		Properties props=request.paramsToProps();
		props.remove("actionid");
		props.remove("macroid");

		Template def=getWimnetService().getTemplateManager().get(templateid);
		// putAll overwrites properties named in the request and keeps all others.
		def.getOtherProperties().putAll(props);
		super.getWimnetService().getTemplateManager().update(templateid,def.getOtherProperties());

		return "ok";
	}
}
