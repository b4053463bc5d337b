/*
 * Lists the stations of one station group as GeoJSON. The group is named directly by groupname or,
 * when that is absent, looked up by its description and its name taken from the match. That name
 * drives a station search by station group, and the list is formatted with all optional flags off.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.Map;

public class StationsInGroupJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Get stations in a group", JSONInputParamDescription.InputQueryType.stations, false, true, "station");
        result.addInputParam("groupdesc", "Search by group description", null);
        result.addInputParam("groupname", "Search by group name", null);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter writer) throws Exception {

        String groupName = request.getParameter("groupname");
        String groupDesc = request.getParameter("groupdesc");

        Map<String,Object> result = toJSON(groupName, groupDesc);
        writer.writeObject(result);
    }

    public Map<String,Object> toJSON(String groupName, String groupDesc) throws Exception {

        // groupname wins when both are given; groupdesc is consulted only when groupname is null.
        if(groupName == null) {
            SiteGroup group = service.getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
            groupName = group.getName();
        }

        StationList stations = new StationList();
        service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, groupName, false, false, -1, stations);
        // The output is GeoJSON whatever outputFormat the request asked for.
        return StationFinderJSON.formatGeoJSON(stations, false, false, false, false);
    }
}
