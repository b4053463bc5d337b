package solvedex.gcfuri.protocol;

import solvedex.json.GCJSONWriter;
import solvedex.traffic.formats.LatLongCoordinate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a GeoJSON (RFC 7946) FeatureCollection to a UTF-8 file, one feature at a time. Positions
 * are written longitude first. close must be called to end the collection.
 */
public class GeoJSONPrinter implements AutoCloseable {

	private final Writer out;
	private final GCJSONWriter json;

	public GeoJSONPrinter(File f) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
		json = GCJSONWriter.create(out);
		// The object and the features array stay open; close ends them in reverse order.
		json.openObject();
		json.write("type", "FeatureCollection");
		json.openNamedArray("features");
	}

	/**
	 * Writes a Point feature.
	 */
	public void printFeature(String id, double latitude, double longitude, Map<String, Object> properties) {
		Map<String, Object> geometry = new LinkedHashMap<>();
		geometry.put("type", "Point");
		// GeoJSON positions are longitude first.
		geometry.put("coordinates", new double[] { longitude, latitude });
		printFeature(id, geometry, properties);
	}

	/**
	 * Writes a LineString feature of two positions.
	 */
	public void printLineFeature(String id, LatLongCoordinate from, LatLongCoordinate to, Map<String, Object> properties) {
		Map<String, Object> geometry = new LinkedHashMap<>();
		geometry.put("type", "LineString");
		geometry.put("coordinates", new Object[] {
				new double[] { from.longitude, from.latitude },
				new double[] { to.longitude, to.latitude } });
		printFeature(id, geometry, properties);
	}

	private void printFeature(String id, Map<String, Object> geometry, Map<String, Object> properties) {
		Map<String, Object> feature = new LinkedHashMap<>();
		feature.put("type", "Feature");
		// id is optional in GeoJSON and is left out when null.
		if (id != null) {
			feature.put("id", id);
		}
		feature.put("geometry", geometry);
		feature.put("properties", properties);
		json.writeMap(feature);
	}

	/**
	 * Ends the feature array and the collection, and closes the file.
	 */
	@Override
	public void close() throws IOException {
		try {
			// The first call ends the features array and the second the collection object,
			// matching the order of the openings in the constructor.
			json.closeLast();
			json.closeLast();
		} finally {
			// The file is closed even when ending the JSON fails.
			out.close();
		}
	}
}
