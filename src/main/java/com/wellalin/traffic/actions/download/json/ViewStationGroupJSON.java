/*
 * Looks up one station group by name or description and writes its properties, as built by
 * StationFinderJSON, as a single JSON object.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.SiteGroup;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.Map;

public class ViewStationGroupJSON extends TrafficServerJSONHandler {

	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Show information about a Station Group", JSONInputParamDescription.InputQueryType.stations, false, false, "stationgroup");
		result.addInputParam("groupdesc", "Search by group description", null);
		result.addInputParam("groupname", "Search by group name", null);
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {
		
		SiteGroup sg = null;
		String groupname = request.getParameter("groupname");
		// groupname wins when both parameters are given; groupdesc is read through assertString
		// only when groupname is absent.
		if( groupname != null ) {
			sg = service.getPs().getPsSitegroup().getSiteGroup(groupname);
		} else {
			String groupdesc = request.assertString("groupdesc");
			sg = service.getPs().getPsSitegroup().getSiteGroupByDescription(groupdesc);
		}
		
		Map<String,Object> props = StationFinderJSON.toStationGroupProperties(sg);
		json.writeObject(props);
	}

}
