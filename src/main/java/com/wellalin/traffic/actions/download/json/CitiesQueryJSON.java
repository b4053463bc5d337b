/*
 * Returns every urban area with its station count as a JSON array of maps, each built by toMap, in
 * the order the city list yields them.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaList;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.HashMap;
import java.util.Map;

public class CitiesQueryJSON  extends TrafficServerJSONHandler {

	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		UrbanAreaList cities = service.getPs().getPsCity().getCityStationCounts();
		// The array is sized to the list, so each area fills one slot in iteration order.
		Object[] results = new Object[cities.size()];
		int i=0;
		for(UrbanArea r: cities) {
			results[i++] = toMap(r, true);
		}
		json.writeObject(results);
	}
	
	/**
	 * With useNameAsID true, the name doubles as the id entry; otherwise no id key is written.
	 * writeJSON passes true.
	 */
	public Map<String, Object> toMap(UrbanArea rd, boolean useNameAsID) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (useNameAsID) result.put("id", rd.name());
		result.put("code", rd.code());
		result.put("name", rd.name());
		result.put("label", rd.getDescription());
		result.put("areasqkm", rd.areaSqKm());
		result.put("stations", rd.countStations);
		return result;
	}
	
	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("List all the routes", JSONInputParamDescription.InputQueryType.referencing, false, true, "route");
		result.addInputParam("addstationcounts", "Add current count of stations" , null);
		
	}


}
