/*
 * Lists the organizations as a JSON array of property maps, one per organization ID, each filled
 * by toProps with its id and a value for every OrganizationProperty.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.common.OrganizationProperty;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CobrandJSON extends TrafficServerJSONHandler {

	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Gets organizations", JSONInputParamDescription.InputQueryType.system, false, true, "orgs");
	}
	

	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		
		ArrayList<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		for(String brand_id:  service.getPs().getPsOrganizations().getOrgIDs()) {
			Map<String, Object> orgProps = new HashMap<String, Object>();
			toProps(service.getPs().getPsOrganizations().getOrganization(brand_id, false), orgProps);	
			result.add(orgProps);
		}
		json.writeObject(result);
		
	}
	
	public void toProps(CoBranding branding, Map<String, Object> result) {
		// A missing organization leaves its map empty, and writeJSON still adds it, so it appears
		// as an empty object.
		if (branding==null) return;
		result.put("id", branding.id);
		for(OrganizationProperty p: OrganizationProperty.values()) {
			result.put(p.getId(), p.get(branding));
		}
	}

	
}
