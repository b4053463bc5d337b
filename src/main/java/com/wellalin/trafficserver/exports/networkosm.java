package com.wellalin.trafficserver.exports;

import com.wellalin.trafficserver.TrafficServer;
import com.ixnovia.io.XMLWriter;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.GCNetworkSegment;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoublePredicate;

/**
 * Writes the segments of the road network as the ways of an OpenStreetMap file (OSM XML 0.6). The
 * end points of a segment are nodes with the IDs of the network's points, the vertices between them
 * new nodes with negative IDs; the segment's road attributes are the way's tags, as an OSM way gives
 * them to a segment, and the way is one-way, from the segment's origin to its destination.
 */
public class networkosm extends TSDownload {

	@Override
	public TSDownload.TSDownloadType execute(String[] pathitems, HttpServletRequest request, HttpServletResponse resp, TrafficServer ts, File f, DoublePredicate predicate) throws Exception {

		OpenGeoNetworkID networkID = ts.getOpenGeoNetworkID();
		List<GCNetworkSegment> segments = ts.getPsOpenGeo().getPsSegments().getSegments(networkID);

		XMLWriter out = new XMLWriter(new FileOutputStream(f));
		try {
			out.writeXMLDescriptor("1.0", "UTF-8");
			out.writeOpenTag("osm", attributes("version", "0.6"));
			out.println();

			// the nodes come first, a point shared by segments once, then the ways that refer to them
			List<long[]> wayNodes = new ArrayList<long[]>();
			Set<Long> written = new HashSet<Long>();
			long newNodeID = 0;
			for (GCNetworkSegment s : segments) {
				long[] nodes = new long[s.getNumberOfPoints()];
				int i = 0;
				for (LatLongCoordinate c : s) {
					nodes[i] = (i == 0) ? s.getOriginPointID() : (i == nodes.length - 1) ? s.getDestinationPointID() : --newNodeID;
					if (written.add(nodes[i])) {
						out.writeOpenTag("node", attributes("id", nodes[i], "lat", c.getLatitude(), "lon", c.getLongitude()), true);
					}
					i++;
				}
				wayNodes.add(nodes);
			}

			for (int w = 0; w < segments.size(); w++) {
				GCNetworkSegment s = segments.get(w);
				out.writeOpenTag("way", attributes("id", s.getAsLong()));
				out.println();
				for (long node : wayNodes.get(w)) {
					out.writeOpenTag("nd", attributes("ref", node), true);
				}
				tag(out, "highway", keyword(s.attributes.description));
				tag(out, "name", s.attributes.pathname);
				tag(out, "surface", keyword(s.attributes.surfaceType));
				tag(out, "lanes", s.attributes.lanes > 0 ? s.attributes.lanes : null);
				tag(out, "maxspeed", s.attributes.speedlimit_kph > 0 ? Math.round(s.attributes.speedlimit_kph) : null);
				tag(out, "oneway", "yes");
				out.writeCloseTag("way");
			}
			out.writeCloseTag("osm");
		} finally {
			out.close();
		}

		// Network "1571050969383_zz_au" gives "1571050969383_zz_au.osm".
		return new TSDownload.TSDownloadType(networkID + ".osm", "application/vnd.openstreetmap.data+xml");
	}

	/** A tag of the way, written only when the segment has the value. */
	private static void tag(XMLWriter out, String key, Object value) {
		if (value != null) {
			out.writeOpenTag("tag", attributes("k", key, "v", value), true);
		}
	}

	/** OSM keywords are lower case; the network keeps its road attributes in upper case. */
	private static String keyword(String value) {
		return value == null ? null : value.toLowerCase();
	}

	private static Map<String, Object> attributes(Object... namesAndValues) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			result.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return result;
	}

	@Override
	public boolean isText() {
		return true;
	}

}
