/*
 * Lists every registered JSON service as a self-description. writeJSON walks all constants of
 * RegisteredJSONHandlerEnum, creates a fresh handler for each, and turns that handler's info into
 * a map of id, description, protection flag and parameter list. The maps are written as one JSON
 * array in the enum's declaration order, so this help service appears in its own listing.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.InputQueryType;
import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.JSONInputParam;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class HelpJSON extends TrafficServerJSONHandler
{
	@Override
	protected void describe(JSONInputParamDescription result)
	{
		// A system-level, unprotected query whose output is an array and has no output object ID.
		result.setInfo("Help about the Traffic Server JSON API", InputQueryType.system, false, true, null);
	}
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception
	{
		// build a list of everything
		@SuppressWarnings("unchecked")
		HashMap<String,Object>[] values = new HashMap[RegisteredJSONHandlerEnum.values().length];
		int i = 0;
		for (RegisteredJSONHandlerEnum e : RegisteredJSONHandlerEnum.values())
			values[i++] = getInfo(e.name(), e.createHandler());

		json.writeArray(values);
	}
	private HashMap<String,Object> getInfo(String id, TrafficServerJSONHandler handler)
	{
		HashMap<String,Object> result = new HashMap<String,Object>();
		result.put("id", id);
		result.put("description", handler.info.description);
		result.put("protected", handler.info.isProtected);
		result.put("params", getParams(handler.info.params));
		return result;
	}
	private HashMap<String, Object>[] getParams(ArrayList<JSONInputParam> params)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object>[] result = new HashMap[params.size()];
		for (int i = 0;i < params.size();i++)
		{
			result[i] = new HashMap<String,Object>();
			result[i].put("name", params.get(i).getId());
			result[i].put("description", params.get(i).getDescription());
			result[i].put("defaultvalue", params.get(i).defaultValue);
			result[i].put("required", params.get(i).isRequired());
		}
		return result;
	}
}
