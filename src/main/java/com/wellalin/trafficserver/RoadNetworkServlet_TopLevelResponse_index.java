/*
 * Writes network objects as GeoJSON, wrapped in a JSONP call when a valid "cb" parameter is given.
 * The number of path parts selects the output: all features of the default type, all features of a
 * named type, one feature, or the result of a network query. An "owner" parameter replaces the
 * owner part of the server's network ID while keeping its state ID. MIME and doGet use the same
 * callback check, so the declared type always matches whether the body is wrapped.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONFeatureCollection;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.queries.NetworkQuery;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;

public class RoadNetworkServlet_TopLevelResponse_index implements RoadNetworkServlet.TopLevelResponse_Get {
	
	@Override
	public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception {
		String callback = jsonpCallback(request);
		String owner = request.getParameter("owner");
		OpenGeoNetworkID networkID = ts.getOpenGeoNetworkID();
		
		if (owner != null) {
			// For example, owner "abc" with state ID "7" gives the network ID string "abc_7".
			networkID = OpenGeoNetworkID.fromString(owner + "_" + networkID.getStateID());
		}
		
		// The callback prefix and suffix surround the feature collection written through the same
		// PrintWriter. If writing throws, the finally block still closes the collection, but the
		// ");" suffix is skipped.
		if (callback != null) out.print(callback + "(");
		
		Object o = null;
		GeoJSONWriter writer = GeoJSONWriter.initAsFeatureCollection(out);
		
		try {
			// Parts ["index"] use the default converter, ["index", type] list a type, ["index",
			// type, id] fetch one feature, and longer paths build a query from items[1] and
			// items[3] and run it with items[2]. A missing converter or a missing feature produces
			// an empty collection, not an error.
			if (items.length == 1) {
				AbstractToGeoJSON g = ts.getAsGeoJSON((String) null); 
				GeoJSONFeatureCollection features = g != null ? g.getAll(networkID) : null;
				o = features;
				if (features != null) writer.writeFeatures(features);
			} else if (items.length == 2) {
				AbstractToGeoJSON g = ts.getAsGeoJSON(items[1]);
				GeoJSONFeatureCollection features = g != null ? g.getAll(networkID) : null;
				o = features;
				if (features != null) writer.writeFeatures(features);
			} else if (items.length == 3) {
				AbstractToGeoJSON g = ts.getAsGeoJSON(items[1]);
				GeoJSONFeature feature = g != null ? g.get(networkID, items[2]) : null;
				o = feature;
				if (feature != null) writer.writeFeature(feature);
			} else if (items.length > 3) {					
				NetworkQuery<?> nq = ts.getPsOpenGeo().createNetworkQuery(items[1], items[3], networkID);
				o = nq.exec(items[2], writer);
			}
		} finally {
			writer.close();
		}
		
		if (callback != null) out.print(");");
	}

	@Override
	public String MIME(HttpServletRequest request) {
		String callback = jsonpCallback(request);
		
		// JavaScript MIME for JSONP, JSON otherwise.
		if (callback != null)
			return SolveDexProjectFileTypeEnum.js.getDownloadMime();
		else
			return SolveDexProjectFileTypeEnum.json.getDownloadMime();
	}

	/**
	 * @return the "cb" parameter if it is a (dotted) function name, otherwise null
	 */
	private static String jsonpCallback(HttpServletRequest request) {
		String callback = request.getParameter("cb");
		if (callback == null) return null;
		// The -1 limit keeps trailing empty parts, so "a." and "a..b" are rejected along with any
		// part that is not a Java identifier. For example, "app.cb1" passes, while "alert(1)"
		// returns null and the response falls back to plain JSON.
		for (String part : callback.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) return null;
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) return null;
			}
		}
		return callback;
	}
}
