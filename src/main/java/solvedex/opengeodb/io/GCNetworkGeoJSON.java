/*
 * Writes network points and segments to a file as GeoJSON features through GeoJSONPrinter. Each
 * method closes the printer in a finally block, so the file is closed even when writing a feature
 * fails.
 */
package solvedex.opengeodb.io;

import solvedex.gcfuri.protocol.GeoJSONPrinter;
import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GCNetworkGeoJSON {

	/**
	 * Prints points to GeoJSON
	 * @param toFile
	 * @param items
	 * @throws Exception
	 */
	public void printPoints(
			File toFile,
			Iterable<GCNetworkPoint> items
	) throws Exception {
		GeoJSONPrinter pw = new GeoJSONPrinter(toFile);
		try {
			for(GCNetworkPoint p : items) {
				// Points carry only their ID and coordinate, with an empty property map.
				pw.printFeature(p.getIDAsString(), p.getCoordinate().latitude, p.getCoordinate().longitude, new HashMap<>());
			}
		} finally {
			pw.close();
		}
	}
	
	public void printSegments(
			File toFile,
			Iterable<? extends GCNetworkSegment> items
	) throws Exception {
		GeoJSONPrinter pw = new GeoJSONPrinter(toFile);
		try {
			for(GCNetworkSegment p : items) {
				// Each segment is drawn as a straight line from its origin coordinate to its
				// destination coordinate only.
				pw.printLineFeature(p.getIDAsString(), p.getOrigin().getCoordinate(), p.getDestination().getCoordinate(), this.toProperties(p));
			}
		} finally {
			pw.close();
		}
	}

	private Map<String, Object> toProperties(GCNetworkSegment s) {
		Map<String, Object> result = new HashMap<>();
		result.put("owner", s.owner);
		result.put("sourceid", s.sourceID);
		// With null attributes the adt property is left out; owner and sourceid are always put.
		if(s.attributes != null) {
			result.put("adt", s.attributes.count.adt());
		}
		return result;
	}
}
