/*
 * Writes batches of search results as one GeoJSON FeatureCollection to a Writer. Segments are
 * written through the open-geo segment printer, and every other result becomes a Point feature
 * built from its coordinate. close() must be called to end the collection, since the writer is
 * opened in the constructor.
 */
package com.wellalin.trafficserver.search;

import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.traffic.network.GCNetworkSegment;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SearchResultPrinter implements AutoCloseable,Consumer<List<TrafficServerSearchResultObject>>{
	private final GeoJSONWriter out;
	/**
	 * Starts the FeatureCollection right away, so later accept calls only append features.
	 */
	public SearchResultPrinter(Writer w){
		out=GeoJSONWriter.initAsFeatureCollection(w);
	}

	@Override
	public void accept(List<TrafficServerSearchResultObject> t) {
		// A fresh segment printer is made for each batch; the output writer is shared across
		// batches.
		GCNetworkObjectGeoJsonPrinter printer=new GCNetworkObjectGeoJsonPrinter();
		for(TrafficServerSearchResultObject r:t){
			// Only results whose data is a segment are printed this way; a result with null data,
			// such as a city summary, goes to the point branch.
			if(r.data instanceof GCNetworkSegment){
				printer.printSegment((GCNetworkSegment)r.data,null,out);
			} else {
				GeoJSONParser.Point gt=new GeoJSONParser.Point(r.getCoordinate().latitude, r.getCoordinate().longitude);
				Map<String,Object> properties=new HashMap<>();
				// The feature's sourceid property takes the result's name and its description
				// takes the narrative.
				properties.put("geotype",r.getGeoType());
				properties.put("sourceid",r.getName());
				properties.put("description",r.getNarrative());
				out.writeFeature(r.getID(), gt, properties);
			}
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
