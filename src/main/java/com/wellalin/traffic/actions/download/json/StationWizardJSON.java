/*
 * Returns one station held by the import station wizard. The required _key picks a wizard job,
 * ownersiteid picks the station loaded from it, and the station is written in the traffic-server
 * station format with all four optional flags off.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.io.json.SimpleJSONWriter;

public class StationWizardJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Import station wizard", JSONInputParamDescription.InputQueryType.stations, true, false, "station");
        result.addInputParam("_key", null, null);
        result.addInputParam("ownersiteid", null, null);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {

        // Both inputs are read through assert calls, unlike the optional getParameter reads with
        // defaults used elsewhere.
        TrafficMonitoringStation station =
                service.getImportStationWizard().getJob(request.<Long>assertLong("_key")).loadStation(request.<String>assertString("ownersiteid"));
        json.writeObject(StationFinderJSON.toTrafficServerJSON(station, false, false, false, false));
    }
}
