/*
 * Applies an uploaded GeoJSON file to the database, turning Point features into traffic monitoring
 * stations and LineString features into road segments. Each feature is inserted when no existing
 * record matches its id and updated otherwise. receive parses the first file through uploadLRS,
 * which walks the features in order and keeps one TxnResult per Point or LineString. The
 * per-feature methods store failures in that result rather than throwing. Properties a feature
 * leaves out fall back to the record's current values.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.gcimpl.GCTrafficSegmentImpl;
import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;
import com.ixnovia.io.json.GeoJSONParser;

import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LRSUpdates extends UploadableItem {
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		// Only the first file in the list is read; any further files are ignored.
		List<TxnResult> results = uploadLRS(files.get(0), request.getUser(), meter);
		for (TxnResult r : results) {
			if (r.err != null) {
				// Errors are checked only after every feature has been processed, so features both
				// before and after the failing one may already be stored.
				throw new Exception("LRS upload failed for feature " + r, r.err);
			}
		}
		return "ok";
	}


	private List<TxnResult> uploadLRS(File f, User user, WimnetProgressMeter meter) throws Exception {
		new GeoJSONParser();
		GeoJSONFeatureCollection geojson = (GeoJSONFeatureCollection) GeoJSONParser.parse(f);
		ArrayList<TxnResult> result = new ArrayList<TxnResult>();
		// i is the 1-based position in the collection and also counts features that are skipped.
		// For example, a Polygon at position 2 makes the next LineString get index 3.
		int i = 1;
		for (GeoJSONFeature feature: geojson) {
			TxnResult txnresult = new TxnResult(feature.getID_AsString());
			txnresult.indexOfOperation = i;
			// A feature with any other geometry type gets no TxnResult and is not stored.
			if (feature.geometry instanceof GeoJSONParser.Point) {
				result.add(txnresult);
				updateOrInsertStation(user, feature, txnresult);
			}
			if (feature.geometry instanceof GeoJSONParser.LineString) {
				result.add(txnresult);
				updateOrInsertSegment(user, feature, txnresult);
			}
			
			i++;
		}
		return result;
	}

	private void updateOrInsertStation(User user, GeoJSONFeature feature, TxnResult result) {
		TrafficMonitoringStation station = null;
		// Any exception from the lookup is swallowed and treated as "not found", so a failed
		// lookup leads to an insert.
		try {
			station = getService().getPs().getPsSite().getStation(
					PsSiteSingleStationSearchKey.BY_STATIONID, feature.id, true);
		} catch (Exception e) {}
		
		try {
			if (station == null) {
				// edit is set before the database call, so a result that carries an error still
				// shows which action was attempted.
				result.edit = LRSUpdates.DBEdit.insert;
				station = toStation(feature);
				result.dbid = getService().getPs().getPsSite().addStation(user, station);
			} else {
	            result.edit = LRSUpdates.DBEdit.update;
	            result.dbid = station.getId();
				setStation(feature, station);
				getService().getPs().getPsSite().modifyStationProperties(user, 
						station, station.getLatLng());
			}
		} catch (Exception ex) {
			result.err = ex;
		}
	}
	
	private TrafficMonitoringStation toStation(GeoJSONFeature feature) {
		TrafficMonitoringStation result = new TrafficMonitoringStation(2);
		result.setClientID(feature.getID_AsString());
		setStation(feature, result);
		return result;
	}
	private void setStation(GeoJSONFeature feature, TrafficMonitoringStation result) {
		// Each read falls back to the station's current value. An update therefore leaves absent
		// properties unchanged, and an insert keeps the new station's defaults.
		result.setLatLng(feature.geometry.getCenter());
		String route = feature.properties.getString("route", result.getRoutes().getPrimaryRouteNumber());
		result.getRoutes().setPrimaryRouteNumber(route);
		int rfc = feature.properties.getInt("rfc", result.getRoadClassAsInt());
		result.setRoadClass(rfc);
		String primaryregion = feature.properties.getString("primaryregion", result.getPrimaryRegionName());
		result.setDefaultPrimaryRegion(primaryregion);
		String city = feature.properties.getString("city", result.getCity());
		result.setCity(city);

		// The LRS measure and id are read and written for direction index 1 only.
		int compassDir_FIXME = 1;
		double lrsmeasure = feature.properties.getDouble("lrsmeasure", result.getLRS().getLRSDFO(compassDir_FIXME));
		String lrsid = feature.properties.getString("lrsid", result.getLRS().getLRSId(compassDir_FIXME));
		result.getLRS().setLRS(compassDir_FIXME, lrsid, lrsmeasure);
	}
	
	public enum DBEdit {
		insert, update, delete
	}
	
	/**
	 * Records the outcome for one feature: its client id, position, the attempted edit, the
	 * database id and any exception. toString supplies the text of the message thrown in receive.
	 */
	class TxnResult {
		private int indexOfOperation;
		public long dbid;
		public final String clientid;
		public DBEdit edit;
		public Exception err;
		public TxnResult(String id_AsString) {
			clientid = id_AsString;
		}
		public String toString() {
			return clientid + " " + edit + " " + err;
		}
	}



	private void updateOrInsertSegment(User user, GeoJSONFeature feature, TxnResult result) {
		PsSegmentsCurrent ps = getService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
		GCTrafficSegmentImpl segmentimpl = null;
		try {
			// If either the lookup or the wrapper construction fails, segmentimpl stays null, and
			// that selects the insert path.
			SectionAnnualStats tssegment = ps.getCurrentSegment(feature.getID_AsString());
			segmentimpl = new GCTrafficSegmentImpl(tssegment, GCTrafficClassDataScheme.NO_SCHEME);
		} catch (Exception e) {}
		
		try {
			if (segmentimpl == null) {
				result.edit = LRSUpdates.DBEdit.insert;
				GCTrafficSegmentReferencing ref = toSegment(feature);
				// ref.getLRSID() is passed as both of the first two arguments.
				SectionAnnualStats tssegment = ps.createCurrentSegment(ref.getLRSID(), ref.getLRSID(), true, 
						ref.getRoadSysID(), ref.getStartKm(), ref.getEndKm(), 
						ref.getDescription(), ref.getRouteID(), ref.getRegionID(),
						ref.getClientSegmentID(), ref.getRoadFC());
				result.dbid = tssegment.getSegmentID();
			} else {
	            result.edit = LRSUpdates.DBEdit.update;
	            result.dbid = segmentimpl.getSegmentKey();
				GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault ref = 
					new GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault();
				// The existing referencing data is copied first, so setSegment overwrites only the
				// properties the feature supplies.
				ref.copyFrom(segmentimpl);
				setSegment(feature, ref);
				// Only the LRS id, the kilometre range and the client segment id are passed here.
				// Route, region, road class, direction and system id set by setSegment are not
				// passed to editCurrentSegment.
				ps.editCurrentSegment(segmentimpl.getSegmentKey(), ref.getLRSID(), ref.getLRSID(), true, ref.getStartKm(), ref.getEndKm(), ref.getClientSegmentID());
			}
		} catch (Exception ex) {
			result.err = ex;
		}
	}
	
	private GCTrafficSegmentReferencing toSegment(GeoJSONFeature feature) {
		GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault result = 
			new GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault();
		setSegment(feature, result);
		return result;
	}
	private void setSegment(GeoJSONFeature feature,
			GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault result) {
		// The client segment id always takes the feature id, even on update.
		result.clientSegmentID = feature.getID_AsString();
		result.regionID = feature.properties.getString("ref_regionid", result.regionID);
		result.routeID = feature.properties.getString("ref_route_id", result.routeID);
		result.rfc = feature.properties.getInt("ref_rfc", result.rfc);
		result.dir = feature.properties.getInt("ref_dir", result.dir);
		result.sysid = feature.properties.getInt("ref_rsys", result.sysid);
		result.lrsID = feature.properties.getString("ref_lrsid", result.lrsID);
		// Each end of the range defaults to its current value, so a feature with only ref_kmend
		// keeps the old start. For example, a current range of 2.0–5.0 with ref_kmend 7.5 becomes
		// 2.0–7.5.
		result.setLinear(feature.properties.getDouble("ref_kmstart", result.getStartKm()), feature.properties.getDouble("ref_kmend", result.getEndKm()));
	}
}
