/*
 * Deletes every station ticked on a form, where a parameter named "cb..._<siteid>" with a checked
 * value selects a site. A first pass counts the selected sites to set the progress target. A
 * second pass deletes each one through _DeleteSite, using the "deletepubdata" and
 * "deletetrafficdata" flags, and advances the meter. A failed deletion propagates and stops the
 * rest.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

import java.util.Iterator;

public class _DeleteSites extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		/*
		 * count selected stations
		 */
		int total = countStations(request);
		meter.setProgressTarget(total);

		boolean addToLogFile = true;
		int countsites=0;

		boolean deletePubsData = request.getParameter("deletepubdata", true);
		boolean deleteTrafficData = request.getParameter("deletetrafficdata", true);
		
		_DeleteSite ds = new _DeleteSite();
		Iterator<String> props = request.getParameterNames();
		while (props.hasNext()) {
			String name = props.next();
			String value = request.getParameter(name);
			// For example, a checked "cb_17" deletes site 17.
			if (name.startsWith("cb") && checkBoxValue(value) ) {
				/*
				 * extract id of station
				 */
				int siteIdIndex = name.indexOf("_");  
				if(siteIdIndex!=-1){
					// A suffix that is not numeric throws NumberFormatException. countStations
					// parses the same way, so such a form fails before any station is deleted.
					int siteid = Integer.parseInt(name.substring(siteIdIndex + 1));
					ds.doProcess(request.getUser(), siteid, deletePubsData, deleteTrafficData, addToLogFile, meter);
					countsites+=1;
				}
			}		
			// Progress is reported after every parameter, not only after each deletion.
			meter.progress(countsites);
		}
		return "ok";
	}
	
	private int countStations(BIASServletRequestWrapper request) {
		int result = 0;
		Iterator<String> props = request.getParameterNames();
		while (props.hasNext()) {
			String name = props.next();
			String value = request.getParameter(name);
			if (name.startsWith("cb") && checkBoxValue(value) ) {
				/*
				 * extract id
				 */
				int siteIdIndex = name.indexOf("_");  
				if(siteIdIndex!=-1){
					Integer.parseInt(name.substring(siteIdIndex + 1));
					result++;
				}				
			}
		}
		return result;
	}
}
