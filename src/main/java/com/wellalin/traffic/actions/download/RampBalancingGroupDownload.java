package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.json.StationFinderJSON;
import com.wellalin.traffic.common.BalancedRoadway;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.impl._DataExtentsSummary;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Download individual ramp balancing group.
 * @see RampBalancingNetworkDownload
 */
public class RampBalancingGroupDownload extends DownloadableItem {

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		// The file name comes from the same parameters getFile() uses to find the group: groupname
		// if given, otherwise route and part, with part defaulting to "0" in the name.
		String fileName = null;
		int year = super.getRequest().assertInt("year");
		String groupName = super.getRequest().getParameter("groupname");
		if (groupName != null) {
			fileName = "volumebalance_"+year+"_"+groupName;
		} else {
			// Called only for its check, which fails the request when neither groupname nor route
			// is given.
			super.getRequest().assertString("route");
			String part = super.getRequest().getParameter("part", "0");
			fileName = "volumebalance_"+year+"_routepart_"+part;
		}
		DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_JSON, fileName, true);
		result.setRequiresUser(false); // don't require a user account (guests are allowed to read?)
		return result;
	}
	@Override
	protected File getFile(DownloadableItemInfo  downloadInfo, WimnetProgressMeter meter) throws Exception {
		int year = super.getRequest().assertInt("year");
		boolean addHPMS = true;
		BalancedRoadway roadway = null;
		String groupName = super.getRequest().getParameter("groupname");
		if (groupName != null) {
			// group name is known: fetch information on roadway using PS
			roadway = getStepDown(groupName, year, addHPMS, super.getService());
		} else {
			// route number & part is known: fetch information on roadway using PS
			String route = super.getRequest().assertString("route");
			String part = super.getRequest().getParameter("part");
			roadway = getStepDown(route, part, year, addHPMS, super.getService());
			if (roadway==null) super.throwException("Ramp balancing group not found", route+" part "+part);
		}
		// The JSON goes to a temp file. The writer is closed in finally, so the file is closed
		// even when rendering throws.
		File result = super.createTempFile(".json", super.getRequest().getUser());
		PrintWriter pw = new PrintWriter(result);
		try {
			toGeoJSON(roadway, pw);
		} finally {
			pw.close();
		}
		return result;
	}

	/** Get the list of attribute names (K ranks, etc) needed for StepDown product.
	 * @param addHPMS
	 * @return
	 */
	private static List<String> getStats(boolean addHPMS) {
		// Design hour 30 yields the K30 and D30 keys below.
		final int DESIGN_HOUR = 30;
		// Collect statistics only - as few as possible.
		ArrayList<String> statsToUpdate = new ArrayList<String>();
		// Without HPMS this list holds 3 keys. With HPMS it holds 10, because five vehicle-class
		// volumes and two truck K30 values are added.
		statsToUpdate.add("aadt"); // Needed to calculate balance roadway.
		statsToUpdate.add(PublishedValueKeys.PUB_K(DESIGN_HOUR)); // User wants to see K of each count all the time.
			// Why the designer wants K30 most? Because it's usually the highest time? But doesn't have to be...
		statsToUpdate.add(PublishedValueKeys.PUB_D(DESIGN_HOUR)); // To calculate capacity of ramp.
			// Why the designer wants D30 most? Because it's usually the highest time? But doesn't have to be...
		if (addHPMS) {
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.motorcycles));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.passenger_cars));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.buses));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks));
			// Get K-factors for single-unit and combination trucks
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.single_unit_trucks, DESIGN_HOUR));
			statsToUpdate.add(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.combination_trucks, DESIGN_HOUR));
		}
		return statsToUpdate;
	}

	/** Get the list of attribute names (K ranks, etc) needed for StepDown product.
	 * As a string array.  For use with PS method getPublicationByStationGroup()
	 * @param addHPMS
	 * @return
	 */
	private static String[] getStatsAsStrings(boolean addHPMS) {
		List<String> stats = getStats(addHPMS);
		// Sized exactly, so toArray() fills this array rather than allocating a new one.
		String[] result = new String[stats.size()];
		stats.toArray(result);
		return result;
	}

	/** Get information from the Wimnet server for a single step-down group, identified by route & part.
	 * @param routeID Number of the route being searched for, as displayed to users. For example, "I-94"
	 * @param part Part number being searched for, as a string.
	 * @param addHPMS True to also gather HPMS summary data (pivot tables) for this site.
	 * @param svc References to server
	 */
	public static BalancedRoadway getStepDown(String routeID, String part, int year, boolean addHPMS, WimnetServiceImpl svc) throws Exception {
		// Scans every ramp group with no user filter and sets the year on each group tried.
		// Returns the first group matching route and part, or null if none does.
		SiteGroupList allGroups = svc.getPs().getPsSitegroup().getSiteGroupsByCategory(null, false, StationGroupCategory.ramp);
		for (SiteGroup sg : allGroups) {
			sg.setYear(year);
			BalancedRoadway roadway = new BalancedRoadway(sg);
			if (roadway.matches(routeID, part)) {
				addStationsAndPubs(roadway, addHPMS, svc);
				return roadway;
			}
		}
		return null;
	}

	/** Get information from the Wimnet server for a single step-down group, identified by exact group name.
	 * @param year Calendar year to get data for.
	 * @param addHPMS True to also gather HPMS summary data (pivot tables) for this site.
	 * @param svc References to server
	 */
	public static BalancedRoadway getStepDown(String groupName, int year, boolean addHPMS, WimnetServiceImpl svc) throws Exception {
		SiteGroup sg = svc.getPs().getPsSitegroup().getSiteGroup(groupName);
		// The year is set on the group before the roadway is built from it, as in the route
		// lookup.
		sg.setYear(year);
		BalancedRoadway result = new BalancedRoadway(sg);
		addStationsAndPubs(result, addHPMS, svc);
		return result;
	}

	/** Add the group's stations and their published statistics to the roadway. */
	private static void addStationsAndPubs(BalancedRoadway result, boolean addHPMS, WimnetServiceImpl svc) throws Exception {
		PubsForDownload hourly = new PubsForDownload(result, addHPMS);
		// Get each station's location also, since the GeoJSON rendering depends on location.
		StationList stations = new StationList();
		// Stations go into the roadway first. Publications fetched afterwards are recorded against
		// them by client ID.
		svc.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, result.getStationGroupName(), true, true, -1, stations);
		_DataExtentsSummary.attachStationGroupAssignments(svc.getPs().getPsSitegroup(), result.getStationGroupName(), stations);
		for (TrafficMonitoringStation s : stations)
			hourly.addStation(s);
		String[] properties = getStatsAsStrings(addHPMS);
		// With no positive year, no statistics are fetched and the roadway carries station
		// locations only.
		if (result.getYear() > 0) {
			// get data for one calendar year?
			svc.getPs().getPsPublications().getPublicationByStationGroup(result.getStationGroup(), result.getYear(), properties, false, hourly);
		}

		// Finished adding data, sort the ramps by direction.
		result.sortByDirection();
	}

	
	/** Create geoJSON representation of a balancing group.
	 * @param roadway source data statistics, assumed to have stations information already added.
	 * @param writer destination for JSON text
	 * @throws Exception
	 */
	public static void toGeoJSON(BalancedRoadway roadway, Writer writer) throws Exception {
		SimpleJSONWriter out = new SimpleJSONWriter(writer);
		try {
			// A throwaway instance is needed because the ramp-to-point conversions are instance
			// methods.
			RampBalancingGroupDownload dl = new RampBalancingGroupDownload();
			// Convert to points
			Map<String,Object> props = StationFinderJSON.toGeoJSON(dl._toGeoJSONRamps(roadway));
			// Add some extra information to the GeoJSON text:  include the whole roadway?
			props.put("info", toProperties(roadway));
			// The output is the GeoJSON map from StationFinderJSON plus an "info" object
			// describing the whole group.
			out.writeObject(props);
		} finally {
			out.close();
		}
	}

	/** Get the information associated with a station group. */
	public static Map<String,Object> toProperties(BalancedRoadway roadway) {
		HashMap<String,Object> info = new HashMap<String,Object>();
		info.put("route", roadway.getRoute());
		info.put("part",  roadway.getPart());
		info.put("compassdir", roadway.getDirection());
		info.put("groupname", roadway.getStationGroupName());
		info.put("description", roadway.getStationGroup().getDescription());
		info.put("year", roadway.getYear());
		info.put("size", roadway.size()); // report count of child stations (how many ramps in this interchange)
		info.put("computestate", roadway.getWorkflow());
		// Put as null so the key is always present in the output.
		info.put("url", null);
		return info;
	}
	
	/** Filter to add 1 or more ramp points to a ramp balancing group's volume statistics. */
	static class PubsForDownload extends VehicleFilter {
		/** Stats that we're looking for  */
		private final String[] stats;
		/** Any and all data that's found, goes here */
		private final BalancedRoadway roadway;
		private PubsForDownload(BalancedRoadway br, boolean addHPMS) {
			this.roadway = br;
			// Uses the same list requested from the server, so every requested stat is looked for
			// in each record.
			this.stats = getStatsAsStrings(addHPMS);
		}
		public BalancedRoadway.RampBalancingPoint addStation(TrafficMonitoringStation s) {
			return roadway.add(s);
		}
		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			// Anything other than an annual record is ignored, and true is always returned.
			if (obj instanceof PublishedAnnualRecord) {
				PublishedAnnualRecord rec = (PublishedAnnualRecord) obj;
				// Record the results for this one station.
				// 1. Save AADT 
				try {
					// AADT is stored twice: here through addAADT(), and again below because "aadt"
					// is also in the stats list.
					double value = rec.getOverallValue("aadt");
					roadway.addAADT(rec.getClientID(), value);
				} catch (Exception nfe) {
				} // thrown if stat not found for this station. Not a problem, just wait for next result.
				// 2. Save station's other stats
				for (String stat : this.stats) {
					try {
						double value = rec.getOverallValue(stat);
						roadway.setOtherValue(rec.getClientID(), stat, value);
					} catch (Exception nfe) {
					} // thrown if stat not found for this station. Not a problem, just wait for next thing.
				}
			}
			return true;
		}
		
	}

	/** Render roadway as a list of geoJSON point objects, one per ramp location. 
	 * TODO: Move this to a general-purpose '_Roadway' library class?
	 */
	private List<StationFinderJSON.JSONPoint> _toGeoJSONRamps(BalancedRoadway roadway) {
		ArrayList<StationFinderJSON.JSONPoint> result = new ArrayList<StationFinderJSON.JSONPoint>();
		for (BalancedRoadway.RampBalancingPoint point : roadway) {
			StationFinderJSON.JSONPoint json = toPoint(point);
			result.add(json);
		}
		return result;
	}

	/** Render point as a geoJSON object, location only, and plus a few extra properties. 
	 * TODO: move to class RampBalancingPoint, or maybe '_Roadway' library class when that's created?
	 */
	private StationFinderJSON.JSONPoint toPoint(BalancedRoadway.RampBalancingPoint rbpoint) {
		StationFinderJSON.JSONPoint point = new StationFinderJSON.JSONPoint();
		point.ID = rbpoint.getId();
		point.latLng.setFrom(rbpoint);
		point.properties.put("role", rbpoint.getRole().name());
		point.properties.put("description", rbpoint.getDescription());
		point.properties.put("compassdir", rbpoint.getCompassDir());
		point.properties.put("sequenceid", rbpoint.getSequenceID());
		point.properties.put("interchangeid", rbpoint.getInterchangeID());
		// Additional values that can get updated by the client
		point.properties.put("observed_value", (int) rbpoint.getAADT());
		point.properties.put("observed_values", rbpoint.getAllValues());
		// Always 0 in the download.
		point.properties.put("balanced_value", 0);
		
		// Detailed reference information for the server to use
		point.properties.put("_siteid",  rbpoint._getSiteID());
		point.properties.put("_locid",   rbpoint._getLocID());
		point.properties.put("_channels", rbpoint._getChannels());
		return point;
	}

}
