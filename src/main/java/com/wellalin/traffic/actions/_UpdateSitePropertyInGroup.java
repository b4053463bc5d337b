/*
 * Sets one property on the stations of a named group. The seven reference-speed and QA names go to
 * a location-level update and every other name to a station-level one, and the group, property and
 * value are then logged.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.SetStationProperty;

public class _UpdateSitePropertyInGroup extends WIMNetAction {

	@Override
	public String doProcess(Application application,
			BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception {
		SetStationProperty ssp = new SetStationProperty();
		
		String propertyName = request.getParameter("property");
		String groupName = request.getParameter("_sitegroup");
		String value = request.getParameter("value");
		
		if (isLocationProp(propertyName))
		{
			ssp.updateLocationPropsInGroup(request.getUser(), groupName, propertyName, value, meter);
		}
		else
		{
			ssp.updateSiteGroupByName(request.getUser(), groupName, propertyName, value, meter);
		}
		
		
		super.log(request.getUser(), "sitegroupeditstationprop", groupName+":"+propertyName+":"+value);

		return "ok";
	}

	/**
	 * The match ignores case, so "REF_SPEED" also counts as a location property.
	 */
	private boolean isLocationProp(String property) {
		return property.equalsIgnoreCase("ref_speed") 
				|| property.equalsIgnoreCase("ref_speednt") 
				|| property.equalsIgnoreCase("ref_speedt") 
				|| property.equalsIgnoreCase("ref_speedtnt")
				|| property.equalsIgnoreCase("ref_mfr")
				|| property.equalsIgnoreCase("qa_cls")
				|| property.equalsIgnoreCase("qa_wim");
	}

}
