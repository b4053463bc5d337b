/*
 * Produces a class-mix report over one or more locations. The result type, ClassMixResult or
 * ClassMixCSVResult, is chosen by XMLOrCSV. The data source is either aggregated tallies or
 * individual vehicles, chosen by the datasource parameter. Subclasses change the behaviour by
 * overriding XMLOrCSV or doReportCombined.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.ClassMixCSVResult;
import com.wellalin.traffic.report.util.ClassMixResult;

public class _ClassMixReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo result = 
			new ReportInfo("classmix", "5.1",
                   ReportInfo.ReportParam.createArray("_locid", "_from", "_to", "datasource", "classtype"),
                   true, false, true, false, true, true, true, true, false, false, false,
                   true, true,
                   72, 73);

		return result;
	}
  
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}
  
	public ReportResult doReportCombined(ReportRequest request, int[] locids)  throws Exception {
    
		ReportResult result = null;
    
		// Without a datasource parameter the report reads vehicle tallies.
		String dataSource = request.getParameter("datasource", TrafficMonitoringStation.DataStorageType.
                                             vehicletallies.getId());
    
		// The classtype parameter selects the classification hierarchy level that the result
		// groups by.
		VehicleClassifier.ClassificationHierarchyLevel classType = 
			VehicleClassifier.ClassificationHierarchyLevel.fromString(request.getParameter("classtype"));
		// default is to produce XML. If you don't want XML, override the XMLOrCSV method.
    
		if (XMLOrCSV()) {
			result = new ClassMixResult(classType, request.getVehicleClassifier());
		} else {
			result = new ClassMixCSVResult(classType, request.getVehicleClassifier());
		}
    
		// The result must receive its location and site before any data arrives. An empty locids
		// array throws here.
		result.setLocId(locids[0]); 	// stores it as the first site
		result.init(request.getSite());
    
		// Any datasource value other than the tally id routes to per-vehicle records, with
		// Integer.MAX_VALUE as the limit argument.
		if (dataSource.equals(TrafficMonitoringStation.DataStorageType.vehicletallies.getId()))
			super.getTalliesFromLocations(request, locids, result
					                          , true, true
			);
		else
			super.getVehiclesFromLocations (request, locids, result, Integer.MAX_VALUE
					                            ,false
			);
    
		return result;
    
	}
  
	/**
	 * Returning true selects ClassMixResult. A subclass returning false gets ClassMixCSVResult
	 * instead.
	 */
	public boolean XMLOrCSV() {
		return true;
	}
  
}
