/*
 * Computes an annual balancing result: for the year of dateFrom, reads each input station's
 * published AADT, puts the values into BalancingInputs, and lets the rule definition fill outputs,
 * whose index-0 AADT toString reports.
 */
package com.wellalin.traffic.balancing;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.ArrayList;

/**
 * Input: AADT.
 */
public class TrafficBalancingRule_ByAnnual extends TrafficBalancingRule {

  /**
   * Kept as a field so results remain readable after doCompute returns.
   */
  public final BalancingOutputs outputs = new BalancingOutputs();

  private final TrafficBalancingRuleDefinition rule; 
  
  public TrafficBalancingRule_ByAnnual(TrafficBalancingRuleDefinition def, WimnetServiceImpl svc) {
    super(svc);
    rule = def;
  }
  
	
	protected String[] getInputStationIDs() {
	  
	  /**
	   * get input IDs from definition
	   */
	  ArrayList<Object> stationids = new ArrayList<>();
	  rule.getInputIDs(stationids);
	  
	  /**
	   * convert to correct format
	   */
	  String[] result = new String[stationids.size()];
	  for (int i = 0; i < stationids.size(); i++) {
	    // toString turns Integer IDs into decimal strings, so numeric and text IDs are handled the
	    // same way.
	    result[i] = stationids.get(i).toString();
	  }
	  
		return result;
		
	}


	@Override
	protected void doCompute(TrafficMonitoringStation outputStation, long dateFrom, long dateTo, TimeFilterGroup tfg, WimnetProgressMeter meter) throws Exception {

	  int year = TimeUtils.getYear(dateFrom);
	  
    BalancingInputs inputs = new BalancingInputs();
	  
	  for (String stationID : getInputStationIDs() ) {
	    
	    PublishedAnnualRecord rec = service.getPs().getPsPublications().getPublication(stationID, year, new String[] { "aadt" }, true);
	    double aadt = rec.getAnnualResult("aadt");
	    // Every input is stored at index 0, so a station ID that is listed twice overwrites its
	    // own earlier value.
	    inputs.setAADT(stationID, 0, aadt);
	    
    }
	  
	  rule.compute(inputs, outputs);

	}

    
  @Override
  public String toString() {
    return "AADT = " + outputs.getAADT(0);
  }

	
}
