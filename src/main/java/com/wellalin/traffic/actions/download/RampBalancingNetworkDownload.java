package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.json.StationFinderJSON;
import com.wellalin.traffic.common.BalancedRoadway;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Download information to create a GIS Just-In-Time network rendering of weigh-in-motion 
 * traffic data, customized for uses in determining ramp balancing factors 
 * for highway design.
 */
public class RampBalancingNetworkDownload extends DownloadableItem {

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		int year = super.getRequest().assertInt("year");
		// The file name is "ramps_" plus the year. The same year is set on every group in
		// getFile().
		DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_JSON, "ramps_"+year, true);
		result.setRequiresUser(false); // don't require a user account (guests are allowed to read?)
		return result;
	}
	@Override
	protected File getFile(DownloadableItemInfo  downloadInfo, WimnetProgressMeter wpm) throws Exception {
		int year = super.getRequest().assertInt("year");
		User user = super.getRequest().getUser();

		// Groups are listed for the request's user. The single-group route lookup passes null
		// instead.
		SiteGroupList allGroups = super.getService().getPs().getPsSitegroup().getSiteGroupsByCategory(user, false, StationGroupCategory.ramp);
		SiteGroupList centroidsByGroupName =super.getService().getPs().getPsSitegroup().getCentroidsByGroupType(StationGroupCategory.ramp);
		// Merge all the pieces of information about each station group, to make it available for rendering in Javascript at the client.
		ArrayList<BalancedRoadway> roadways = new ArrayList<BalancedRoadway>();
		for (SiteGroup sg : allGroups) {
			sg.setYear(year); // for use in constructing roadway
			// Centroids are matched by group name. A group with no centroid keeps its own
			// coordinate.
			SiteGroup sgWithCentroid = centroidsByGroupName.getGroup(sg.getName());
			BalancedRoadway roadway = new BalancedRoadway(sg);
			if (sgWithCentroid!=null)
				sg.coordinate.setFrom(sgWithCentroid.coordinate);
			roadways.add(roadway);
		}
		// Save the downloadable network into a temporary file...
		File result = super.createTempFile(".json", user);
		toGeoJSON(roadways, result);
		// ...that can be downloaded
		return result;
	}

	/**
	 * Writes the network to a file. The writer is closed even if rendering fails.
	 */
	public void toGeoJSON(List<BalancedRoadway> roadways, File f) throws Exception {
		PrintWriter pw = new PrintWriter(f);
		try {
			toGeoJSON(roadways, pw);
		} finally {
			pw.close();
		}
	}

	/** Describe network as geoJSON */
	private void toGeoJSON(List<BalancedRoadway> roadways, Writer writer) throws Exception {
		ArrayList<StationFinderJSON.JSONPoint> points = new ArrayList<StationFinderJSON.JSONPoint>();
		for (BalancedRoadway roadway : roadways) {
			StationFinderJSON.JSONPoint point = toPoint(roadway);
			points.add(point);
		}
		SimpleJSONWriter out = new SimpleJSONWriter(writer);
		try {
			out.writeObject(StationFinderJSON.toGeoJSON(points));
		} finally {
			out.close();
		}
	}

	/** Describe a single roadway in a generic way, for a station finder program. */
	private StationFinderJSON.JSONPoint toPoint(BalancedRoadway roadway) {
		StationFinderJSON.JSONPoint point = new StationFinderJSON.JSONPoint();
		// The point is labelled with the roadway's description. Its properties match the "info"
		// block of the single-group download.
		point.ID = roadway.getDescription();
		double [] latLng = roadway.getGroupLatLng();
		point.latLng.setLatLng(latLng);
		Map<String,Object> properties = RampBalancingGroupDownload.toProperties(roadway);
		point.properties.putAll(properties);
		return point;
	}

}
