/*
 * Lists the stations in a named region group, together with the public station groups each one is
 * assigned to as seen by the requesting user. report loads the region's station rows and opens a
 * GetStationStationGroups lookup. It adds one row per station to a
 * StationGroupListingForRegionResult, closing the lookup in a finally block. The result keeps its
 * rows in region order and collects the union of group names. getCols sorts those groups by
 * category and then description for use as columns, and revealNewCategories marks where each
 * category starts. doReport discards report's result and returns an empty MapReportResult.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MapReportResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class _StationGroupListingForRegionReport extends Report {

	public _StationGroupListingForRegionReport() {
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
					"stationgrouplistforregion",
					/*version*/ "1",
					ReportInfo.ReportParam.createArray("groupname"),
					/*grouplevel*/false,
					/*monthly*/true,
					false,
					/*canresume*/false,
					/*simplesort*/false,
					/*report*/true,
					/*comments*/false,
					/*outputerrors*/false,
					/*canfilter*/false,
					/*advancedFilters*/false,
					/*turningfriendly*/false,
					/*metricfield*/false,
					/*downloadable*/true,
					1,
					1);
		return result;
	}	

	
	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		String regionGroup = request.getParameter("groupname");
		report(request.getUser(), regionGroup);
		MapReportResult result = new MapReportResult();
		return result;
	}	

	public StationGroupListingForRegionResult report(
			User user,
			String regionGroupName) throws Exception {
		PsSiteGroup ps = super.getService().getPs().getPsSitegroup();
		List<PsSiteGroup.StationStationGroup> stationsInRegion = ps.getStationStationGroups(regionGroupName, true);
		StationGroupListingForRegionResult result = new StationGroupListingForRegionResult();
		PsSiteGroup.GetStationStationGroups getSSG = ps.getPublicStationGroups(user);
		// The finally block closes the lookup even when fetching assignments or adding a row
		// throws.
		try {
			for(PsSiteGroup.StationStationGroup ssg : stationsInRegion) {
				SiteGroupList sgList = getSSG.getAssignments(ssg.getSiteId());
				result.add(ssg, sgList);
			}

		} finally {
			getSSG.close();
		}
		return result;
	}
	
	public class StationGroupListingForRegionResult {
		/**
		 * Keyed by group name; only the first SiteGroup seen for a name is kept.
		 */
		private final HashMap<String, SiteGroup> superSetOfGroups = new HashMap<String, SiteGroup>();
		private final List<SGLFRRRow> rows = new ArrayList<SGLFRRRow>();
		
		/**
		 * Appends one row per call in call order. A group name repeated for the same station
		 * appears once in that row's set.
		 */
		public void add(PsSiteGroup.StationStationGroup ssg, Iterable<SiteGroup> sgList) {
			SGLFRRRow row = new SGLFRRRow(ssg);
			rows.add(row);
			for(SiteGroup sg : sgList) {
				row.groups.add(sg.getName());
				if(!superSetOfGroups.containsKey(sg.getName())) {//keep track of typeSpecific groups found
					superSetOfGroups.put(sg.getName(), sg);
				}
			}
		}
		/***
		 * Columns to display in the table
		 */
		public SiteGroupList getCols() {
			// The values are copied into a list because HashMap iteration order is unspecified and
			// has to be sorted.
			List<SiteGroup> list = new ArrayList<SiteGroup>();
			Iterator<SiteGroup> sgList = superSetOfGroups.values().iterator();
			while(sgList.hasNext()) {
				list.add(sgList.next());
			}
			Collections.sort(list, new CompareStationGroupByCategoryAndDescription());
			SiteGroupList result = new SiteGroupList();
			for(SiteGroup sg : list) {
				result.add(sg);
			}
			return result;
		}
		
		/***
		 * For a given list of StationGroups - which correspond to the result
		 * of getCols() - is each entry the first in a new group of categories?
		 */		
		public boolean[] revealNewCategories(SiteGroupList groupsToCheck) {
			// Categories are compared by reference with !=, which for enum constants (they expose
			// ordinal) means comparing by identity.
			boolean[] result = new boolean[groupsToCheck.size()];
			if(result.length == 0) {
				return new boolean[0];
			}
			result[0] = true;//first entry is automatically a new category
			for(int i = 1; i < groupsToCheck.size(); i++) {
				// For categories A, A, B, the result is true, false, true.
				result[i] = groupsToCheck.getGroup(i).getCategory() != groupsToCheck.getGroup(i-1).getCategory();
			}
			return result;
		}

		public Iterator<SGLFRRRow> getRows() {
			return rows.iterator();
		}
		public class SGLFRRRow {
			public final com.wellalin.traffic.ps.PsSiteGroup.StationStationGroup siteID_PrimaryRegion;
			public SGLFRRRow(PsSiteGroup.StationStationGroup sid_pr) {
				this.siteID_PrimaryRegion = sid_pr;
			}
			public HashSet<String> groups = new HashSet<String>();
			/**
			 * Builds a detached TrafficMonitoringStation from the row's stored fields. The two
			 * entries of getLatLng are passed in order to setLatLng.
			 */
			public TrafficMonitoringStation toStation() {
				TrafficMonitoringStation result =
					new TrafficMonitoringStation(0);
				result.setId(siteID_PrimaryRegion.getSiteId());
				result.setClientID(siteID_PrimaryRegion.getStationId());
				result.setRoadClass(siteID_PrimaryRegion.getStationRFC());
				double[] ll = siteID_PrimaryRegion.getLatLng();
				result.setLatLng(ll[0], ll[1]);
				result.setCommentForGroupEntry(siteID_PrimaryRegion.getReason());
				result.setMethodOfTrafficVolumeCounting(siteID_PrimaryRegion.getMoniType());
				
				return result;
			}
			
		}
		
		/***
		 * Class that compares a SiteGroup by its category and then its description (if categories are equal)
		 *
		 */
		class CompareStationGroupByCategoryAndDescription implements Comparator<SiteGroup> {
		    @Override
			public int compare(SiteGroup o1, SiteGroup o2) {
		    	// A null category maps to -1, so it sorts before any category; null against
		    	// ordinal 2 gives -3.
		    	int cat1 = o1.getCategory() != null ? o1.getCategory().ordinal() : -1;
		    	int cat2 = o2.getCategory() != null ? o2.getCategory().ordinal() : -1;
		    	int byCat = cat1 - cat2;
		    	if(byCat == 0) {
		    		// Equal categories, including two nulls, fall back to compareDesc.
		    		return o1.compareDesc(o2);
		    	} else {
		    		return byCat;
		    	}
		    }
		}
	}
}
