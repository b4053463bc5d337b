/*
 * Writes a GCFM script that imports annual statistics for each station found by the request's
 * station search. SiteFinderHelper reads the search parameters from the request, and one
 * annual-stats URI is built per station. The writer then emits a title carrying the station count
 * and a single import command holding all the URIs, and it is closed in a finally block.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;

public class GroupTrafficDataAsImportGCFMScript extends TrafficServerJSONHandler {

	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Annual traffic statistics as GCFM script",
				JSONInputParamDescription.InputQueryType.gcfm, false, true, "gcfmscript");
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		//Now query the stations and write them to the json
		SiteFinderHelper stationFinder = SiteFinderHelper.exec(request, request.getUser());
		StationList sts = stationFinder.toList();
		String serviceID = service.getConfiguration().getGCServiceID();
		// All URIs are built before the writer is created, so a failure while building them writes
		// nothing.
		ArrayList<String> gcuris = new ArrayList<>();
		for(TrafficMonitoringStation s: sts) {
			gcuris.add(GCFUriBuilderForTrafficServer.toStationAnnualStatsURI(serviceID, s.getClientID()));
		}
		GCFMScriptWriter writer = new GCFMScriptWriter(json);
		try {
			String author = SurveysInYearAsImportGCFMScript.getAuthor(request);
			writer.printTitleAndComment("Annual station statistics", sts.size() + " stations",
				new GCFMTrafficServerVersionSupplier(), author);
			// The import command gets no comment, unlike the per-station import comments in the
			// CCS validation script.
			writer.printImportGCFs(gcuris, null);
		} finally {
			writer.close();
		}
	}
}
