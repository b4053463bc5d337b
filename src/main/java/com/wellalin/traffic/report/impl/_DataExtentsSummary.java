/*
 * Builds a per-station, per-day data-extent report for a station group. The date span is first
 * checked against the configured export limit. The group's stations are then loaded and given
 * group comments, primary regions and their own time filters. A DataExtentsReportResult is then
 * filled from one of three sources: daily vehicle counts for vehicle-by-vehicle storage, raw daily
 * tally counts, or a daily tally percentage of 24 hours averaged over logging positions.
 * getVolumeFromTallies reuses the tally-count path over a trailing window without a request, and
 * the static helpers let other callers attach comments and primary regions.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStation.DataStorageType;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteGroup.StationStationGroup;
import com.wellalin.traffic.ps.PsVehicle_VehicleDataExtentAtStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DataExtentsReportResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class _DataExtentsSummary extends Report {

	public ReportInfo getInfo() {
		ReportInfo result=new ReportInfo("dataextents", "3", true, false, true, false, true, true, true, false,791,792);
		result.getStandardParameters().stationGroupSelectDefault=1;
		result.getStandardParameters().timeFilterSelectDefault=Configuration_ProgramOptions.StandardTimeFilterEnum.vol;
		return result;
	}

	protected ReportResult doReportGroup(ReportRequest request, String sitegroup) throws Exception {
		// Falls back to tally storage when the request carries no datasource parameter.
		DataStorageType dataTypeToCheck=DataStorageType.valueOf(request.getParameter("datasource", DataStorageType.vehicletallies.getId())); 
		// True, the default, selects raw daily tally counts; false selects the percentage path,
		// and the flag is ignored for vehicle-by-vehicle storage.
		boolean hourOrPct=request.getParameter("hrorpct", true);
		// Both ends are reset to midnight, so a range ending part-way through a day stops at the
		// start of that day.
		long from=TimeUtils.resetMidnight(TimeUtils.newCalendar( request.getFromTime())), to=TimeUtils.resetMidnight(TimeUtils.newCalendar(request.getToTime())); 
		// Only the percentage path uses this property name.
		String propName=request.getParameter("tallyproperty");
		return doReportGroup(sitegroup, dataTypeToCheck, hourOrPct, from, to, request.getTimeFilter(), propName);
	}

	/**
	 * Stations, comments, regions and filters are all prepared before any counting, because each
	 * fill path stores the station objects and their filters into the result.
	 */
	public DataExtentsReportResult doReportGroup(String sitegroupName, DataStorageType dataTypeToCheck, boolean hourOrPct, long from, long to, String timeFilter, String propName) throws Exception {
		int maxdays=super.getService().getConfiguration().getMaxExportDays();
		int daydiff=TimeUtils.daysDifference(from,to);
		// Exceeding the limit raises an exception through ThrowWimnetException before any station
		// is loaded.
		if (daydiff>maxdays)
			ThrowWimnetException.tooMuchDataExported(maxdays,daydiff);
		super.getMeter().action("Finding stations", sitegroupName); 
		StationList sites=super.getStationsInGroup(sitegroupName, false,true);
		// The target equals the station count; the two tally paths report progress once per
		// station, while the vehicle path reports none.
		super.getMeter().setProgressTarget(sites.size());
		super.getMeter().setAddProgressUpdatesToHistory(false);
		super.getMeter().action("Attaching station group comments", sitegroupName);
		// Comments are copied from the group's assignment records onto the loaded station objects,
		// matched by station id.
		attachStationGroupAssignments(super.getService().getPs().getPsSitegroup(), sitegroupName, sites);
		super.getMeter().action("Attaching primary regions", sites.size());
		super.getService().getPs().getPsSitegroup().attachPrimaryRegions(sites);
		super.getMeter().action("Getting time filters", sites.size());
		// Stations without a filter, or whose lookup failed, have no entry here, so later
		// filters.get calls return null for them.
		HashMap<Integer,TimeFilter> filters=getStationTimeFilters(sites, timeFilter);
		DataExtentsReportResult result=new DataExtentsReportResult(dataTypeToCheck,hourOrPct,from,to);
		if (dataTypeToCheck==DataStorageType.vbv) {
			super.getMeter().action("Counting vehicles",sites.size());
			getFromVehicles(sitegroupName, sites, from, to, filters, result);
		} else {
			super.getMeter().action("Counting tallies",sites.size());
			if (hourOrPct) {
				getFromTallies2(sites, from, to, filters, result);
			} else {
				getFromTalliesPct(propName, sites, from, to, filters, result);
			}
		}
		return result;
	}

	/**
	 * Sums the named tally property per day over all logging positions, then turns each daily sum
	 * into an average percentage of 24 hours; for example 2 positions with 24 and 12 on one day
	 * give 36 / 2 / 24 * 100 = 75.
	 */
	private void getFromTalliesPct(String propName, StationList sites, long from, long to, 
			HashMap<Integer, TimeFilter> filters,	DataExtentsReportResult result) throws Exception {
		int i=0; 
		for (TrafficMonitoringStation spn:sites) {
			Map<Date, Integer> countTalliesLane=null;
			Map<Date, Double> countTallies=new HashMap<Date,Double>();
			// Each logging position is queried separately, and their maps may cover different
			// days.
			for (int locid:spn.getLoggingPositions().toArray()) {
				countTalliesLane=super.getService().getPs().getPsVehicleTallies().countTalliesByDay(locid, from, to, propName);
				for (Date d:countTalliesLane.keySet()) {
					// The first position reporting a day seeds the sum; later positions add to it.
					if (countTallies.get(d)==null) {
						countTallies.put(d, (double) countTalliesLane.get(d).intValue());
					} else {
						double val=countTallies.get(d).doubleValue();
						val+=(double)countTalliesLane.get(d).intValue();
						countTallies.put(d, val); //sum over lanes
					}
				}
			}
			for (Date day:countTallies.keySet()) {//average over lanes, as a percentage of the hours in a day
				double val=countTallies.get(day).doubleValue();
				// A station with no logging positions leaves countTallies empty, so this division
				// is never reached with a zero divisor.
				val/=spn.getLoggingPositions().size();
				val/=24;
				val*=100;  
				countTallies.put(day, val);
			}
			// May be null when the station has no time filter.
			TimeFilter tf=filters.get(spn.getId());
			result.put(spn, countTallies,tf);
			super.getMeter().progress(i+1);
			i++;
		}
	}

	/**
	 * Replaces the report's meter with the one passed in, then counts daily tallies over the
	 * daysInThePast days ending at midnight of endTime's day, with no time filters applied.
	 */
	public DataExtentsReportResult getVolumeFromTallies(StationList sites, long endTime, int daysInThePast, WimnetProgressMeter meter) throws Exception {
		super.setMeter(meter);
		GregorianCalendar to=TimeUtils.newCalendar(endTime);
		TimeUtils.resetMidnight(to);
		GregorianCalendar from=TimeUtils.newCalendar(to.getTimeInMillis());
		// Calendar arithmetic handles month and year boundaries; for example an end of 3 March
		// midnight with 7 days gives a start of 24 February midnight in a non-leap year.
		from.add(Calendar.DATE, -daysInThePast);
		DataExtentsReportResult result=new DataExtentsReportResult(DataStorageType.vehicletallies,true,from.getTimeInMillis(),to.getTimeInMillis());
		getFromTallies2(sites, from.getTimeInMillis(), to.getTimeInMillis(), new HashMap<Integer,TimeFilter>(), result);
		return result;
	}

	//selects sums over all lanes at once
	private void getFromTallies2(StationList sites, long from, long to,	HashMap<Integer, TimeFilter> filters, DataExtentsReportResult result) throws Exception {
		int i=0; 
		// One query returns daily sums for all stations at once; only stations appearing as keys
		// here are added to the result, and no empty entry is created for the rest.
		Map<TrafficMonitoringStation, Map<Date, Integer>> countTallies=super.getService().getPs().getPsVehicleTallies().countTalliesByDay(sites, from, to);
		for (TrafficMonitoringStation tms:countTallies.keySet()) {
			TimeFilter tf=filters.get(tms.getId());
			Map<Date, Integer> talliesForStation=countTallies.get(tms); 
			result.put(tms, talliesForStation, tf);
			super.getMeter().progress(i+1);
			i++;
		}
	}

	/**
	 * Counts come from a single group-level query keyed by group name, not from the station list;
	 * stations absent from that query are then added with empty day maps.
	 */
	private void getFromVehicles(String groupName, StationList sites, long dateFrom, long dateTo, HashMap<Integer,TimeFilter> filters, DataExtentsReportResult result) throws Exception {
		List<PsVehicle_VehicleDataExtentAtStation> countByStationAndDay = super.getService().getPs().getPsVehicle().countVehiclesInGroup(groupName, dateFrom, dateTo);
		for (PsVehicle_VehicleDataExtentAtStation rec:countByStationAndDay) {
			TimeFilter tf=filters.get(rec.siteID);
			// The station is taken from the loaded list so the result holds the object carrying
			// the comments and regions attached earlier.
			TrafficMonitoringStation spn=sites.getSiteFromId(rec.siteID);//find the open station record
			result.put(spn, rec.countByDate,tf);
		}
		// Stations are collected first and added in a second loop, so result is not changed while
		// its contents are being checked.
		ArrayList<TrafficMonitoringStation> stationsWithNoData=new ArrayList<TrafficMonitoringStation>();
		//find the stations that returned NO data
		for (TrafficMonitoringStation station:sites) {
			if (result.getResult(station.getClientID())==null)
				stationsWithNoData.add(station);
		}
		//add the stations with no data
		for (TrafficMonitoringStation station:stationsWithNoData) {
			TimeFilter tf=filters.get(station.getId());
			// An empty map makes the station appear in the result with no days of data.
			result.put(station, new HashMap<Date, Integer>(),tf);
		}
	}

	/**
	 * Looks up the named filter at station level for each station, passing the numeric id as a
	 * string; any exception from a lookup is swallowed, and that station is simply left without a
	 * filter.
	 */
	private HashMap<Integer, TimeFilter> getStationTimeFilters(StationList sites, String filterGroupName) {
		HashMap<Integer,TimeFilter> result=new HashMap<Integer,TimeFilter>();
		for (int i=0;i<sites.size();i++) {
			String siteId=Integer.toString(sites.get(i).getId());
			try {
				TimeFilter tf=super.getService().getPs().getPsTimeFilters().getByNameAndObjectId(filterGroupName, siteId, TimeFilterGroupLevel.STATION);
				if (tf!=null)
					result.put(sites.get(i).getId(),tf);
			} catch (Exception e) {}
		}
		return result;
	}

	public static PrimaryRegionSearch newSearchPrimaryRegion(PsSiteGroup ps) throws Exception {
		return new PrimaryRegionSearch(ps);
	}

	/**
	 * Holds the region found by the last assignPrimaryRegion call, so one instance reused across
	 * stations keeps only the most recent match.
	 */
	public static class PrimaryRegionSearch {
		private PsSiteGroup psG;
		public SiteGroup primaryRegion;
		private PrimaryRegionSearch(PsSiteGroup ps) {
			this.psG=ps;
		}
		public void assignPrimaryRegion (TrafficMonitoringStation station) throws Exception {
			SiteGroupList groupsIn=psG.getPublicStationGroups(station.getId());
			assignPrimaryRegion(groupsIn,station);
		}
		public void assignPrimaryRegion (SiteGroupList groupsIn, TrafficMonitoringStation spnav) throws Exception {
			SiteGroupList primaryRegions=groupsIn.getCategory(StationGroupCategory.regn);
			// The first group in the region category is taken; when none exists the field is
			// cleared to null and the station is left unchanged.
			this.primaryRegion=(primaryRegions.size()>0?primaryRegions.getGroup(0):null);
			if (this.primaryRegion!=null)
				spnav.setDefaultPrimaryRegion(primaryRegion.getName(), primaryRegion.getDescription());
		}
	}//PrimaryRegionSearch

	/**
	 * Assignments whose station is not in the list are skipped; if one station has several
	 * assignments, the last one's reason overwrites the earlier ones.
	 */
	public static void attachStationGroupAssignments(PsSiteGroup ps, String groupName, StationList stations) throws Exception {
		List<StationStationGroup> assignments = ps.getStationStationGroups(groupName,false);
		for (StationStationGroup ssg:assignments) {
			TrafficMonitoringStation tms=stations.getSiteFromId(ssg.getSiteId());
			if (tms!=null) tms.setCommentForGroupEntry(ssg.getReason());
		}
	}




}
