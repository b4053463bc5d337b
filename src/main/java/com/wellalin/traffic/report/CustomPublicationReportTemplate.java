/*
 * Holds a custom publication template: its id and description, the station-finder queries that are
 * run in order, the key of the report to execute, and the parameters for that report.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.tagext.laf.StationFinderStoredQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomPublicationReportTemplate implements NameDescriptionInterface {
	
	
	/**
	 * The runner walks this list in order and treats the first entry differently from the rest.
	 */
	public final List<StationFinderStoredQuery> stationFinderQueries= new ArrayList<StationFinderStoredQuery>();
	
	
	/*
	 * key of the report to execute
	 * */
	private String reportKey;
	
	private String desc;
	private String id;
	
	@Override
	public String getId() {
		return id;
	}
	public void setId(String value) {
		id = value;
	} 
	@Override
	public String getDescription() {
		return desc;
	}
	public void setDescription(String value) {
		desc = value;
	}
	public String getReportKeyToExecute(){
		return reportKey;
	}
	public void setReportKeyToExecute(String value) {
		reportKey = value;
	}

	/*
	 * parameters to pass to the report execution
	 * */
	public final Map<String,String> reportParams = new HashMap<String,String>();
}
