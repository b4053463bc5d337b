package com.ixnovia.io.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Streams a GeoJSON FeatureCollection: initAsFeatureCollection writes the opening, each
 * writeFeature one Feature, and close the end of the collection. close flushes but leaves a
 * writer passed in open; only a file opened here is closed.
 */
public class GeoJSONWriter {

	private final PrintWriter out;
	private final boolean ownsWriter;
	private int count;
	private boolean closed;

	private GeoJSONWriter(PrintWriter out, boolean ownsWriter) {
		this.out = out;
		this.ownsWriter = ownsWriter;
		// The opening is written at construction. A writer closed with no features still gives a
		// valid, empty collection.
		out.print("{\"type\":\"FeatureCollection\",\"features\":[");
	}

	/** Starts a collection written to the file as UTF-8; close closes the file. */
	public static GeoJSONWriter initAsFeatureCollection(File f) throws IOException {
		return new GeoJSONWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)), true);
	}

	public static GeoJSONWriter initAsFeatureCollection(Writer w) {
		// A PrintWriter is used as it is, and any other writer is wrapped. Either way close leaves
		// it open.
		return new GeoJSONWriter(w instanceof PrintWriter ? (PrintWriter) w : new PrintWriter(w), false);
	}

	/**
	 * Writes a Feature.
	 * @param properties may be null
	 */
	public void writeFeature(String id, GeoJSONParser.Geometry geometry, Map<String, ?> properties) {
		Map<String, Object> feature = new LinkedHashMap<>();
		feature.put("type", "Feature");
		if (id != null) {
			feature.put("id", id);
		}
		// A null geometry is written as JSON null, which GeoJSON allows.
		feature.put("geometry", geometry == null ? null : geometry.toMap());
		feature.put("properties", properties != null ? properties : new LinkedHashMap<String, Object>());
		// The comma goes only before the second and later features, so the array stays valid JSON.
		if (count > 0) {
			out.print(',');
		}
		out.println();
		out.print(SimpleJSONWriter.writeDataObject(feature));
		count++;
	}

	public void writeFeature(GeoJSONFeature feature) {
		Map<String, Object> properties = new LinkedHashMap<>();
		// Keys are copied as Strings into an insertion-ordered map, so properties keep their order
		// in the output.
		for (Map.Entry<?, ?> e : feature.properties.map().entrySet()) {
			properties.put(String.valueOf(e.getKey()), e.getValue());
		}
		writeFeature(feature.id, feature.geometry, properties);
	}

	public void writeFeatures(GeoJSONFeatureCollection features) {
		for (GeoJSONFeature f : features) {
			writeFeature(f);
		}
	}

	/** Ends the collection and flushes; a second call does nothing. */
	public void close() {
		if (closed) {
			return;
		}
		// Set before writing, so a repeated call cannot append a second "]}".
		closed = true;
		out.println();
		out.print("]}");
		out.flush();
		if (ownsWriter) {
			out.close();
		}
	}
}
