/*
 * Loads OSM relations by ID, computes a route pair from them, and writes the positive and negative
 * directions as GeoJSON feature collections. Over HTTP, doGet handles paths of the form [osm,
 * "relation", "id_id…"] and writes only the positive direction to the response. saveRelation
 * writes both directions to files. Downloads run through OSMBuildActionEnum.download_relation with
 * an OSMLoaderWebLoader that passes each lookup to the server's OSMLoader. The public callback
 * field is the one piece of state shared across these calls, and it is handed to the route
 * computer.
 */
package com.wellalin.trafficserver;

import com.wellalin.trafficserver.osm.OSMBuildActionEnum;
import com.wellalin.trafficserver.osm.OSMBuildActionResults;
import com.wellalin.trafficserver.osm.OSMLoaderInterface;
import com.wellalin.trafficserver.osm.OSMRelationToRouteComputer;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.gcfuri.drivers.OSMLoader;
import solvedex.opengeodb.io.GCNetworkObjectGeoJsonPrinter;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.network.GCNetworkRoutePair;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.osm.OSMWay;

public class RoadNetworkServlet_TopLevelResponse_osm implements RoadNetworkServlet.TopLevelResponse_Get {
	/**
	 * Passed into every OSMRelationToRouteComputer that doPrintRelation creates. Handlers made by
	 * RoadNetworkServlet's enum are new instances, so there it is null unless set afterwards.
	 */
	public Predicate<Object> callback;
	
	@Override
	public String MIME(HttpServletRequest request) {
		// Only the presence of "cb" is checked here. doGet writes no callback wrapper, so the
		// parameter affects only the declared type.
		String callback = request.getParameter("cb");
		
		if (callback != null)
			return SolveDexProjectFileTypeEnum.js.getDownloadMime();
		else
			return SolveDexProjectFileTypeEnum.json.getDownloadMime();
	}
	@Override
	public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception {
		// A path shorter than [osm, kind, ids] produces an empty body.
		if (items.length < 3) return;
		
		// For example, "123_456" gives the relation IDs 123 and 456. A non-numeric part throws
		// NumberFormatException, which RoadNetworkServlet.doGet reports as error JSON.
		String[] IDs = RawFmtUtils.split(items[2], '_');
		
		long[] relIDs = new long[IDs.length];
		for (int i = 0; i < IDs.length; i++) {
			relIDs[i] = Long.parseLong(IDs[i]);
		}
		
		// Only the "relation" kind is handled, and any other kind writes nothing. The null
		// negative writer means only the positive direction is printed.
		if (items[1].equals("relation")) {
			final List<OSMLoader.OSMRelationFull> relations = loadRelations(relIDs, ts);
			doPrintRelation(relations, new ArrayList<OSMWay>(), out, null);
		}
	}

	public List<OSMLoader.OSMRelationFull> loadRelations(long[] relIDs, TrafficServer ts) throws Exception {
		// One loader and one results object serve all the IDs, so the relations from every
		// download accumulate in a single list.
		OSMLoader osmL = ts.newOSMLoader();
		OSMBuildActionResults results = new OSMBuildActionResults();
		
		for (long relID : relIDs) {
			OSMBuildActionEnum.download_relation.execute(relID, new OSMLoaderWebLoader(osmL), results);
		}
		
		return results.relations;
	}
	/**
	 * 
	 * @param relations to save the route interpretation out to the filepaths
	 * @param ways
	 * @param positiveFile
	 * @param negativeFile
	 * @throws Exception
	 */
	public void saveRelation(List<OSMLoader.OSMRelationFull> relations, List<OSMWay> ways, File positiveFile, File negativeFile) throws Exception {
		// PrintWriter(File) creates the file or truncates an existing one. The finally block
		// closes both writers even when printing fails.
		PrintWriter printPositive = new PrintWriter(positiveFile);
		PrintWriter printNegative = new PrintWriter(negativeFile);
		
		try {
			doPrintRelation(relations, ways, printPositive, printNegative);
		} finally {
			printPositive.close();
			printNegative.close();
		}
	}

	public void doPrintRelation(List<OSMLoader.OSMRelationFull> relations, List<OSMWay> ways, Writer printPositive, Writer printNegative) throws Exception {
		OSMRelationToRouteComputer wholeRoute = new OSMRelationToRouteComputer(relations, callback);
		
		// Extra ways are added to the computer before computeRoute runs. The HTTP path passes an
		// empty list here.
		for (OSMWay w : ways) wholeRoute.addWay(w);
		
		GCNetworkRoutePair route = wholeRoute.computeRoute();
		
		print(route, printPositive, printNegative);
	}

	public static void print(GCNetworkRoutePair route, Writer printPositive, Writer printNegative) throws Exception {
		// Each non-null writer gets its own feature collection. A null direction in the route
		// still produces an empty collection.
		if (printPositive != null) {
			GeoJSONWriter writer = GeoJSONWriter.initAsFeatureCollection(printPositive);
			
			GCNetworkObjectGeoJsonPrinter d = new GCNetworkObjectGeoJsonPrinter();
			if (route.positive != null) {
				d.printSegments(route.positive.segments(), true, route.sourceID, "Positive", writer);
			}
			writer.close();
		}
		
		if (printNegative != null) {
			GeoJSONWriter writer = GeoJSONWriter.initAsFeatureCollection(printNegative);
			
			GCNetworkObjectGeoJsonPrinter d = new GCNetworkObjectGeoJsonPrinter();
			if (route.negative != null) {
				d.printSegments(route.negative.segments(), false, route.sourceID, "Negative", writer);
			}
			writer.close();
		}
	}
	
	/**
	 * Writes a JSON array of the relation's ways, giving each way's id and the IDs of its origin
	 * and destination. A comma precedes every entry after the first.
	 */
	private void printKludge(OSMLoader.OSMRelationFull rel, PrintWriter out) {
		out.println('[');
		int pos = 0;
		for (OSMWay way : rel.getWays()) {
			if (pos > 0) out.println(',');
			out.print('{');
			out.print("\"id\": " + way.ID);
			out.print(',');
			out.print("\"originid\": " + way.getOrigin().ID);
			out.print(',');
			out.print("\"destinationid\": " + way.getDestination().ID);
			out.print('}');	
			pos++;
		}
		out.println(']');
	}
	/**
	 * acts as a way to forward a given "loadRelation" method call to the underlying TS OSM loader client
	 * 
	 */
	public static class OSMLoaderWebLoader implements OSMLoaderInterface {
		private final OSMLoader loader;

		public OSMLoaderWebLoader(OSMLoader osmLoader) {
			this.loader = osmLoader;
		}
		@Override
		public OSMLoader.OSMRelationFull getRelation(long iD) throws Exception {
			return loader.getRelation(iD);
		}
		@Override
		public OSMWay getWay(long iD) throws Exception {
			return loader.getWay(iD);
		}
	}
}
