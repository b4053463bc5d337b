package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.bp.BusinessProcess;

/**
 * Action that runs one step of a business process instance for the requesting user.
 */
public class _BPAExec extends WIMNetAction {
			
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
	
		execBPA(
			request.assertString("_key"), // _key is the process definition ID
			request.getParameter("i"), 	  // i is the process instance ID
			request.getParameter("userinput"),
			request.getUser());
		
		return "ok";
	}
		
	private void execBPA(String processDefinitionId, String instanceId, String userInput, User user) throws Exception {
		// The definition is looked up before the instance, so an automatic step returns before any
		// instance is loaded.
		if (getWimnetService().getBPM().getProcessDefinition(processDefinitionId).isAutomatic()) return; // if the task is automatic the user can still execute but we just do nothing
		BusinessProcess def = getWimnetService().getBPM().getProcess(processDefinitionId, instanceId);
		def.execute(user, userInput);
	}
}
