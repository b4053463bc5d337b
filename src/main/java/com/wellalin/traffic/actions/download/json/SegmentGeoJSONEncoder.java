/*
 * Writes traffic segment records as a GeoJSON FeatureCollection through SimpleJSONWriter. The File
 * overload opens a PrintWriter and closes it in a finally block. The writer overload prints the
 * opening and closing text itself and hands each record to writeSegment. Each record becomes a
 * Feature map holding its ID, a geometry and a flat properties map.
 */
package com.wellalin.traffic.actions.download.json;

import com.ixnovia.io.json.SimpleJSONWriter;

import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencingGeometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentGeoJSONEncoder {

	public void writeSegments(File output, List<TrafficSegmentJSONRec> segments) throws FileNotFoundException {
		
		PrintWriter out = new PrintWriter(output);
		try {
			SimpleJSONWriter json = new SimpleJSONWriter(out);
			writeSegments(json, segments);
		} finally {
			out.close();
		}
	}

	/**
	 * Callback type for turning a source row into a segment record; a conversion is allowed to
	 * throw.
	 */
	public interface TrafficSegmentRecConverter {
		TrafficSegmentJSONRec toSegment(Object row) throws Exception;
	}
	
	public void writeSegments(SimpleJSONWriter json, Collection<TrafficSegmentJSONRec> segments)
	{
		int i = 0;
		json.println("{" + "\"type\": \"FeatureCollection\", " + "\"features\": [");
		try {
			for (TrafficSegmentJSONRec segment : segments) {
				// A comma goes before every feature except the first, so three segments print as
				// f1 , f2 , f3 with no trailing comma.
				if (i > 0) {
					json.println(",");
				}
				writeSegment(json, segment);
				i++;
			}
		} finally {
			// This is in finally, so the array and object are closed and the writer flushed even
			// if a feature throws part way through.
			json.println("]}");
			json.flush();
		}

	}


	public void writeSegment(SimpleJSONWriter json, TrafficSegmentJSONRec segment) {
		json.writeObject(toFeature(segment));
	}

	private Map<String, Object> toFeature(TrafficSegmentJSONRec segment) {
		HashMap<String,Object> result = new HashMap<>();
		result.put("type", "Feature");
		result.put("id", segment.ID);
		result.put("geometry", toGeometry(segment.geometry));
		result.put("properties", toSegmentProps(segment));
		return result;
	}

	private Map<String, Object> toGeometry(GCTrafficSegmentReferencingGeometry geom) {
		HashMap<String, Object> result = new HashMap<>();
		// A valid line becomes a three-point LineString: start, center, end. Otherwise the segment
		// is a single Point at its center. The coordinates come from toLngLat, which gives the
		// longitude-then-latitude order that GeoJSON uses.
		if (geom.isLineValid()) {
			result.put("type", "LineString");
			ArrayList<double []> coords = new ArrayList<>();
			coords.add(geom.start.toLngLat());
			coords.add(geom.center.toLngLat());
			coords.add(geom.end.toLngLat());
			result.put("coordinates", coords);
		} else {
			result.put("type", "Point");
			result.put("coordinates", geom.center.toLngLat());
		}
		return result;
	}

	public Map<String, Object> toSegmentProps(TrafficSegmentJSONRec segment) {
		HashMap<String, Object> result = new HashMap<>();
		for (String domain : segment.getDomains()) {
			for (String propname : segment.getPropertyNames(domain)) {
				// Keys join the domain and the property name with an underscore, so domain "speed"
				// and property "avg" give "speed_avg". If two pairs produce the same key, the
				// later put replaces the earlier value.
				String name = domain + "_" + propname;
				Object value = segment.getProperty(domain, propname);
				result.put(name, value);
			}
		}
		return result;
	}
}
