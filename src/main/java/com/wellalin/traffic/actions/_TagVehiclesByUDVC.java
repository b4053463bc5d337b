/*
 * Tags or untags vehicles matched by a named classifier, at every logging position of a station
 * group or at one chosen position. doProcess reads the request and dispatches. tagStationGroup
 * walks the group's stations in client-id order, reports progress on the request's meter, and runs
 * each position through tagLocation with a separate meter per station. tagLocation optionally
 * clears tags and resolves an optional time filter. It then streams the position's vehicles
 * through a _UDVCTagFilter and returns that filter's tagged count. throwError decides whether
 * failures abort or are skipped; it defaults to false for groups and true for a single location.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.ixnovia.apputils.TProperties;

/**
 * tagger for vehicles matching UDVC classifier
 */
public class _TagVehiclesByUDVC extends WIMNetAction
{	
	public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
	{
		boolean tagOrUntag = r.getParameter("taguntag", true);
		VehicleClassifier vc = this.getWimnetService().getUDVCQuery().getClassifier(r.assertString("_classifier"));
		String timefilter = r.getParameter("_timefilter");
		// Any value other than "_sitegroup" selects the single-location branch, which then
		// requires _locid.
		String source = r.getParameter("source", "_sitegroup");
		boolean clearTags = r.getParameter("cleartags", false);

   		LocationContext lc = r.updateTimePlace();
   		if (source.equals("_sitegroup"))
   		{
   			// Defaults to false, so by default a failing position is skipped and the rest of the
   			// group is still tagged.
   			boolean throwError = r.getParameter("throwerror", false);
   			this.tagStationGroup(r.getUser(), vc, lc.getSiteGroupName(), timefilter, lc.getFromTime(), lc.getToTime(), tagOrUntag, clearTags, throwError, progressMeter);
   		}
   		else
   		{
			int targetLocId = r.assertInt("_locid");
			boolean throwError = r.getParameter("throwerror", true);
			// The target position is resolved from the site held by the location context, not from
			// a fresh station lookup.
			LoggingPosition targetloc = lc.getSite().getPositionById(targetLocId);
   			this.tagLocation(r.getUser(), vc, lc.getSite(), targetloc, timefilter, lc.getFromTime(), lc.getToTime(), tagOrUntag, clearTags, throwError, progressMeter);
   		}
   		return "ok";
	}

	private void tagStationGroup(User user, VehicleClassifier vc, String sitegroup, String timefilter, long fromTime, long toTime, boolean tagOrUntag, boolean clearTags, boolean throwError, WimnetProgressMeter progressMeter) throws Exception
	{
		int totalTaggedVehicles = 0;
		StationList sites = new StationList();
		super.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup, true, true, -1, sites);
		sites.sortByClientId();
		// The progress target is the station count, and progress(i++) reports the index before
		// each station, e.g. 0 to 4 for five stations.
		progressMeter.setProgressTarget(sites.size());
		progressMeter.setAddProgressUpdatesToHistory(false);
		int i = 0;
		for (TrafficMonitoringStation station : sites)
		{
			progressMeter.progress(i++);
			// Stations that are not VBV are skipped but still advance the progress counter.
			if (station.isVBV())
			{
				int taggedVehiclesInStation = 0;
				progressMeter.action("Tagging", station.getClientID());
				// Each station gets its own meter for the per-position work, and the finally block
				// marks it completed even when an error is rethrown.
				WimnetProgressMeter meter2 = super.getWimnetService().newProgressMeter(this, user);
				try
				{
					for (int s = 0; s < station.size(); s++)
					{
						LoggingPosition targetLoc = station.getPosition(s);
						try
						{
							// tagLocation already swallows production failures when throwError is
							// false. This catch also covers failures that happen before
							// production, in tag clearing or the time filter lookup.
							taggedVehiclesInStation += this.tagLocation(user, vc, station, targetLoc, timefilter, fromTime, toTime, tagOrUntag, clearTags && s == 0, throwError, meter2);
						}
						catch (Exception ex)
						{
							if (throwError)
							{
								throw ex;
							}
						}
					}
				}
				finally
				{
					meter2.completed();
				}
				totalTaggedVehicles += taggedVehiclesInStation;
				// The per-station count is reported, and the running total appears in the final
				// message.
				progressMeter.action("Tagged", station.getClientID() + ": " + taggedVehiclesInStation);
			}
		}
		progressMeter.action("completed tagging", "vehicles tagged: " + totalTaggedVehicles);
	}
	
	private int tagLocation(User user, VehicleClassifier vc, TrafficMonitoringStation station, LoggingPosition targetLoc, String timefilter, long fromTime, long toTime, boolean tagOrUntag, boolean clearTags, boolean throwError, WimnetProgressMeter progressMeter) throws Exception
	{
		// Tags are cleared across all of the station's logging positions, not just the target; a
		// group run requests this only for the station's first position.
		if (clearTags)
		{
			// Clearing uses the same fromTime and toTime as the tagging pass that follows.
			super.getWimnetService().getPs().getPsVehicle().clearTags(user, station.getLoggingPositions().toArray(), fromTime, toTime, progressMeter);
		}
		TimeFilter tf = null;
		// A null or empty name leaves tf null, so the filter is built without a time filter.
		if (timefilter != null && timefilter.length() > 0)
		{
			// The time filter is looked up by name, with the target position's id as the object
			// id, at LOCATION level.
			tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameAndObjectId(timefilter, Integer.toString(targetLoc.getId()), TimeFilterGroupLevel.LOCATION);				
		}
		_UDVCTagFilter filter = new _UDVCTagFilter(user, station, targetLoc.getId(), targetLoc.getLane(), vc, tf, tagOrUntag, 1000, progressMeter);
		try
		{
			try
			{
				PsVehicle.PsExportVehicle psExport = super.getWimnetService().getPs().getPsVehicle().getProducer(targetLoc.getId(), progressMeter);
				filter.init(station, (TProperties)null);
				psExport.produceFromLocation(fromTime, toTime, -1, -1, -1, -1, true, -1, filter);
			}
			finally
			{
				filter.close();
			}
		}
		catch (Exception ex)
		{
			// When throwError is false, the error is dropped and the method still returns the
			// count the filter reached before the failure.
			if (throwError)
			{
				throw ex;
			}
		}
		// The count is read after close, so it covers every vehicle the filter processed.
		return filter.taggedVehicles;
	}
}
