/*
 * Adds one station to a named station group or removes it, optionally checking station business
 * rules first. The request entry point reads the group name, site id, add/remove flag, reason and
 * validate flag, then delegates to the site-id variant. The station and station-id variants
 * resolve or take a station and validate it. They then call the site-id variant with validation
 * turned off, so the rules are checked only once.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.StationBusinessRules;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _AddRemoveInSiteGroup extends com.wellalin.traffic.actions.WIMNetAction {


    @Override
    public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter ) throws Exception	{
		String sitegroup = req.assertString("sitegroups"); 
        int siteid = req.assertInt("siteid");
        boolean addOrRemove = req.assertBoolean("addremove");
        String reason = req.getParameter("reason");
        boolean validate = req.getParameter("validate", true);
		doProcess(req.getUser(), sitegroup, null, siteid, reason, addOrRemove, validate);
		return "ok";
    }
    
    public void doProcess(User user, String groupName, StationGroupCategory category, int siteid, String reason, boolean addRemove, boolean validate ) throws Exception	{
		if (validate)	{
			// The station is loaded only when validating, because only assertRules needs it.
			TrafficMonitoringStation station = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
			assertRules(station, groupName, category, addRemove);
		}

		if (addRemove)	{
			// The reason is passed only when adding; removal takes no reason.
			getWimnetService().getPs().getPsSitegroup().addStationsToGroup(user, new int[] { siteid}, groupName, reason, null);	}
	  else getWimnetService().getPs().getPsSitegroup().removeStationsFromGroup(user, new int[] { siteid}, groupName);
    }

    public void doProcess(User user, String groupName, StationGroupCategory category, TrafficMonitoringStation station, String reason, boolean addRemove, boolean validate ) throws Exception	{
		if (validate)	{
			assertRules(station, groupName, category, addRemove);
		}
		// Passes false because any rule check has already happened above.
		doProcess(user, groupName, category, station.getId(), reason , addRemove, false);
    }


    public void doProcessStationId(User user, String groupName, StationGroupCategory category, String stationId, String reason, boolean addRemove, boolean validate ) throws Exception	{
		// Looks the station up by station id or logger id, with false as the last argument,
		// whereas the site-id path passes true.
		TrafficMonitoringStation station = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationId, false);
		doProcess(user, groupName, category, station, reason , addRemove, validate);
    }


    private void assertRules(TrafficMonitoringStation station, String groupName, StationGroupCategory category, boolean addRemove ) throws Exception	{
    	StationBusinessRules sbr = getWimnetService().getApplicationCustomizationFactory().getStationBusinessRules();
    	// Rules are checked only when at least one assignment rule exists; otherwise the group
    	// lookups are skipped entirely.
    	if (sbr.numberOfAssignmentRules() > 0 ){
    		SiteGroupList currentGroups = getWimnetService().getPs().getPsSitegroup().getPublicStationGroups(station.getId());
    		// When no category is given, it is read from the named group.
    		if (category == null) category = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName).getCategory();
    		sbr.checkAssignment(station, currentGroups, groupName, category, addRemove );
    	}
    }

}
