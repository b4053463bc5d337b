/*
 * Answers a system-information query with one JSON object. The object holds the service version
 * and build, the configured default latitude, longitude and state code, and whatever CobrandJSON
 * adds for the current branding organization.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.CoBranding;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.HashMap;

public class TrafficServerInstanceQueryJSON extends TrafficServerJSONHandler {

	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Traffic Server service information", JSONInputParamDescription.InputQueryType.system, false, false, "sysinfo");
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		
		HashMap<String,Object> result = new HashMap<String, Object>();
		// Version and build are joined with a dot, so version 3 and build 12 give "3.12".
		result.put("version", service.getVersion() + "." + service.getBuild());
		
		// Default location
		
		double[] latLng = service.getConfiguration().getDefaultLatLong();
		// The default location array is read as latitude at index 0 and longitude at index 1.
		result.put("lat", latLng[0]);
		result.put("lng", latLng[1]);
		result.put("state_code", service.getConfiguration().getProgramOptions().getState());
		
		// Cobranding
		
		CoBranding branding = service.getPs().getPsOrganizations()
				.getOrganization(service.getConfiguration().getProgramOptions().getCurrentBranding(),true);
		
		CobrandJSON cbJ = new CobrandJSON();
		// The branding is given the same result map, so anything it adds is written in the single
		// object below.
		cbJ.toProps(branding, result);
		
		json.writeObject(result);

	}

}
