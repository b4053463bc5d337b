/*
 * Edits an existing business process instance, or starts a new one, for a process definition,
 * using request parameters as the instance's properties. Both paths load the definition's
 * properties, lay the key_ parameters over them, and pass the result with the calling user to the
 * BPM service. The response is always "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.bp.BusinessProcessDefinition;
import com.ixnovia.apputils.TProperties;

import java.util.Iterator;
import java.util.Map;

public class _BPANew extends WIMNetAction {
			
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		// operation defaults to edit, and the comparison ignores case. So only an explicit value
		// other than edit starts a new instance, and the edit path additionally requires
		// instanceid.
		boolean editOrNew = request.getParameter("operation", "edit").equalsIgnoreCase("edit");
			
		// The key_ parameters become process properties on both the edit and the new path.
		Map<String,String> params = request.getParameterMap("key_", true);
		String key = request.assertString("_key"); // _key is the process definition ID

		if (editOrNew) {
			String instanceid = request.assertString("instanceid");
			editBPA(key, instanceid, params, request.getUser());
		} else {
			newBPA(key, params, request.getUser());
		}
		
		return "ok";
	}
		
	private void editBPA(String processDefinitionId, String instanceId, Map<String, String> params, User user) throws Exception {

		BusinessProcessDefinition def = getWimnetService().getBPM().getProcessDefinition(processDefinitionId);
		// The definition's property set is the base. Each submitted key_ value then adds or
		// overwrites an entry before the edit call.
		TProperties to = def.getProperties();
		toProps(params, to);
		getWimnetService().getBPM().edit(processDefinitionId, instanceId, to, user);
		
	}
	
	private void newBPA(String processDefinitionId, Map<String, String> params, User user) throws Exception {

		BusinessProcessDefinition def = getWimnetService().getBPM().getProcessDefinition(processDefinitionId);
		TProperties to = def.getProperties();
		toProps(params, to);
		getWimnetService().getBPM().startNew(processDefinitionId, to, user);
		
	}
	
	/**
	 * Copies every map entry into the properties, and notNull turns a null value into an empty
	 * string so setProperty is never handed null.
	 */
	private void toProps(Map<String,String> from, TProperties to) {
		Iterator<Map.Entry<String, String>> it = from.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			to.setProperty(e.getKey(), notNull(e.getValue()));
		}
	} 
	
	private String notNull(Object value) {
		if (value == null) return "";
		else return value.toString();
	}
}
