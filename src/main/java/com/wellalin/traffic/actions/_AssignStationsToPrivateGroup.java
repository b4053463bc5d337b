/*
 * Adds a comma-separated list of stations to a private station group chosen by its description,
 * creating the group when the lookup fails. Stations arrive either as numeric site ids or as
 * station id strings, and station id strings are first resolved to site ids through a station
 * search. An existing group can optionally be emptied before the stations are added.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.StringTool;

public class _AssignStationsToPrivateGroup extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		assignStationsToPrivateGroup(
				request.assertString("stations"), 
				request.assertString("groupdesc"), 
				request.getParameter("cleargroup", false),
				request.getParameter("siteorowner", false),
				request.getUser(), 
				meter);
		
		return null;
	}
	
	
	
	private void assignStationsToPrivateGroup(String stationString, String groupDesc, 
			boolean clearGroup, boolean siteIdorOwnerId, 
			User user, WimnetProgressMeter meter) throws Exception {
		
		
		
		int[] siteIds = null;
		String[] cslos = null;
		
		// siteorowner defaults to false, so by default the entries are station id strings, not
		// numbers. An empty list ends the action before any group is looked up or created, so
		// nothing is changed.
		if (siteIdorOwnerId) {
			siteIds = StringTool.splitInt(stationString, ",");
			if (siteIds.length == 0) return;
		} else {
			cslos = StringTool.split(stationString, ',');
			if (cslos.length == 0) return;
		}
		
		PsSiteGroup psSg = super.getWimnetService().getPs().getPsSitegroup();
		
		boolean groupIsNew = false;
		SiteGroup sg = null;
		// Any exception from the description lookup is taken to mean the group does not exist. A
		// new group of category other for the current year is then created with the calling user,
		// and it skips the private and clear checks below.
		try {
			sg = psSg.getSiteGroupByDescription(groupDesc);
		} catch (Exception e) {
			sg = getWimnetService().getNewStationGroup().doProcessNoPolygon(null, groupDesc, 
					StationGroupCategory.other, TimeUtils.currentYear(), false, user, null);
			groupIsNew = true;
		}
		
		// Only an existing group is checked and cleared. A group that is not private is reported
		// through sitegroupNotFound instead of being changed. cleargroup, which defaults to false,
		// removes the group's current stations before the new ones are added.
		if (!groupIsNew) {
			if (sg.isPrivate() == false) ThrowWimnetException.sitegroupNotFound(sg.getDescription());
			if (clearGroup) psSg.removeAllStationsFromGroup(user, sg.getName());
		}
		
		// check if need to find station IDs
		if (!siteIdorOwnerId) {
			// Station id strings are turned into site ids here: the search fills the StationList,
			// and its ids replace the still-null siteIds array.
			PsSite psSite = super.getWimnetService().getPs().getPsSite();
			StationList stations = new StationList();
			psSite.getStations(PsSiteSearchKey.BY_STATIONIDLIST, cslos, false, false, -1, stations);
			siteIds = stations.getIdsAsArray();
		}
		
		psSg.addStationsToGroup(user, siteIds, sg.getName(), null, null);
	}

}
