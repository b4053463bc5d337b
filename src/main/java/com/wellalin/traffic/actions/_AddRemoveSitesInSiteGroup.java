/*
 * Handles a request that adds stations to, or removes them from, a named site group, and replies
 * with the number of requested IDs that did not fail, as a string. The "sites" parameter is split
 * into distinct IDs. Adds with validation turned off go through one bulk call. Every other case
 * processes IDs one at a time through the inherited per-station logic, reporting progress as it
 * goes. When "cleargroup" is set, both paths empty the group before adding or removing.
 */
package com.wellalin.traffic.actions;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class _AddRemoveSitesInSiteGroup extends _AddRemoveInSiteGroup
{	
	public String doProcess(bias.app.Application application, BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		AddRemoveSitesInSiteGroupParams params = new AddRemoveSitesInSiteGroupParams();
		params.stationIds = split(request.assertString("sites"));
		// An empty ID list returns here, before "addremove" and "groupname" are asserted, so those
		// parameters are only required when at least one ID is given.
		if (params.stationIds.size() == 0) return "0";

		params.addOrRemove = request.assertBoolean("addremove");
		params.groupName = request.assertString("groupname");
		params.sg = getWimnetService().getPs().getPsSitegroup().getSiteGroup(params.groupName);
		params.reason = request.getParameter("reason");
		params.cleargroup = request.getParameter("cleargroup", false);
		params.useBusinessRules = request.getParameter("validate", true);

		progressMeter.setAddProgressUpdatesToHistory(false);
		List<String> failures = new ArrayList<String>();
		// Removals always take the per-station path. In the bulk path nothing is added to
		// failures, so the reply is the full count of requested IDs.
		if ((params.addOrRemove) && (!params.useBusinessRules))
			addInBulkWithoutBusinessRules(params, request.getUser());
		else
			addRemoveIndividually(params, failures, request.getUser(), progressMeter);
		// For example, 5 distinct IDs with 2 failures gives "3".
		return Integer.toString(params.stationIds.size() - failures.size());
	}

	private void addInBulkWithoutBusinessRules(AddRemoveSitesInSiteGroupParams params, User usr) throws Exception
	{
		if (params.cleargroup) {
			// The bulk path clears the group with one service call, while clearGroup removes
			// stations one by one.
			getWimnetService().getPs().getPsSitegroup().removeAllStationsFromGroup(usr, params.groupName);
		}
		String[] stationIDs = new String[params.stationIds.size()];
		params.stationIds.toArray(stationIDs);
		StationList stations = new StationList();
		// IDs are resolved to stations first, and only stations the lookup returns are passed to
		// addStationsToGroup.
		getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, stationIDs, false, false, -1, stations);
		getWimnetService().getPs().getPsSitegroup().addStationsToGroup(usr, stations.getIdsAsArray(), params.groupName, params.reason, null);
	}

	private void addRemoveIndividually(AddRemoveSitesInSiteGroupParams params, List<String> failures, User usr, WimnetProgressMeter progressMeter) throws Exception
	{
		int totalStationsCleared = 0;
		if (params.cleargroup)
		{
			progressMeter.action("Clearing group", params.groupName);
			totalStationsCleared = clearGroup(usr, params.groupName, params.useBusinessRules);
		}
		progressMeter.action((params.addOrRemove ? "Adding" : "Removing") + " stations", params.stationIds.size());
		// The target counts requested IDs only; stations removed while clearing the group are not
		// included.
		progressMeter.setProgressTarget(params.stationIds.size());
		int successes = 0;
		for (String stationID : params.stationIds) {
			try {
				// The category comes from the group looked up in doProcess, so that lookup must
				// find a group.
				doProcessStationId(usr, params.groupName, params.sg.getCategory(), stationID, params.reason, params.addOrRemove, params.useBusinessRules);
				successes++;
			}
			catch (WimnetException ex) { 
				failures.add(stationID); 
			}
			catch (Exception ex) { 
				failures.add(stationID); 
			}
			// Reports the number processed so far, successful or not.
			progressMeter.progress(successes + failures.size());
		}
	}
	
	private List<String> split(String s)
	{
		ArrayList<String> result = new ArrayList<String>();

		String token = " ";
		// Only one delimiter is used: a comma if present, else a newline, else a space. For
		// example, "12,34, 12" becomes ["12","34"].
		if (s.indexOf(',') > -1)
			token = ",";
		else if (s.indexOf('\n') > -1)
			token = "\n";
		StringTokenizer tok = new StringTokenizer(s, token);
		while (tok.hasMoreTokens()) {
			String uid = tok.nextToken().trim();
			// Tokens are trimmed and duplicates dropped, keeping the order of first appearance.
			if (!result.contains(uid)) result.add(uid);
		}
		return result;
	}

	private int clearGroup(User usr, String groupname, boolean useBusinessRules) throws Exception
	{
		StationList stations = new StationList();
		getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, groupname, false, false, -1, stations);
		for (int i = 0; i < stations.size(); i++) {
			// Each station currently in the group is removed through the superclass with no
			// category or reason, applying business rules if requested.
			super.doProcess(usr, groupname, null, stations.get(i), null, false, useBusinessRules);
		}
		return stations.size();
	}
	
	/**
	 * Carries the parsed request values between doProcess and the add/remove helpers.
	 */
	public class AddRemoveSitesInSiteGroupParams
	{
		boolean addOrRemove;
		String groupName;
		List<String> stationIds;
		String reason;
		boolean cleargroup;
		boolean useBusinessRules;
		
		SiteGroup sg;
	}
}
