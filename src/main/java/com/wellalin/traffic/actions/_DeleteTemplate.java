package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteTemplate extends WIMNetAction {
	
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		/*
		 * this action has been used for two purposes
		 * First is to delete whole template
		 * Second is to delete template results
		 * Need to distinguish by check request for result 
		 */
		String templateId, templateResultId;
		// macroid takes precedence; templateid is required only when macroid is absent.
		templateId  = request.getParameter("macroid");
		if (templateId == null) {
			templateId  = request.assertString("templateid");
		}
		// resultid takes precedence over result; with neither, the whole template is deleted.
		templateResultId = request.getParameter("resultid");
		if (templateResultId==null) {
			templateResultId = request.getParameter("result");
		}
		if (templateResultId==null) {
			deleteTemplateDefinition(templateId, app);
		}
		else {
			deleteOneTemplateResult(templateId, templateResultId);
		}
		return "ok";
	}

	/**
	 * delete template def
	 * @param templateId
	 * @throws Exception
	 */
	private void deleteTemplateDefinition(String templateId, Application app) throws Exception {
		/*
		 * determine type of id
		 */
		int templateIdAsInt = -1;
		try {
			// A numeric id refers to a content-management item under ud_template; anything else
			// goes to the template manager.
			templateIdAsInt = Integer.parseInt(templateId);
		}
		catch (Exception ex) {
			// not valid int
		}

		// A template whose id is literally -1 is treated as non-numeric.
		if(templateIdAsInt != -1){
			int topicid = app.getServices().getContentManagementService().getTopic("ud_template").getId();
			app.getServices().getContentManagementService().deleteContentItem(topicid, templateIdAsInt);
		}
		else{
			getWimnetService().getTemplateManager().deleteTemplate(templateId);
		}
	}
	
	/**
	 * delete one template result
	 * @param templateId
	 * @param templateResultId
	 * @throws Exception
	 */
	private void deleteOneTemplateResult(String templateId, String templateResultId) throws Exception {
		getWimnetService().getTemplateManager().deleteReport(templateId, templateResultId);
	}
	
}
