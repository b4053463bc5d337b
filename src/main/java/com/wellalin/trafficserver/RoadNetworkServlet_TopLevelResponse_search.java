/*
 * Answers search requests with JSON. A "q" parameter runs a text search; otherwise a "lat"
 * parameter runs a spatial search. Whatever list results is handed to SearchResultPrinter, which
 * is closed even if printing throws. When neither parameter is present, the printer receives null.
 */
package com.wellalin.trafficserver;

import com.wellalin.trafficserver.search.SearchResultPrinter;
import com.wellalin.trafficserver.search.TrafficServerSearchResultObject;
import com.wellalin.trafficserver.search.TrafficServerSpatialSearchInput;
import com.wellalin.trafficserver.search.TrafficServerTextSearchInput;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.network.io.GeoType_Additional;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;
import java.util.List;

public class RoadNetworkServlet_TopLevelResponse_search implements RoadNetworkServlet.TopLevelResponse_Get {
	@Override
	public String MIME(HttpServletRequest request) {
		return SolveDexProjectFileTypeEnum.json.getDownloadMime();
	}
	@Override
	public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception {
		List<TrafficServerSearchResultObject> searchResults = null;
		
		// "q" takes precedence, so a request carrying both "q" and "lat" is treated as a text
		// search.
		if (request.getParameter("q") != null) {
			searchResults = searchText(request, ts);
		} else if (request.getParameter("lat") != null) {
			searchResults = searchGeo(request, ts);
		}
		
		SearchResultPrinter p = new SearchResultPrinter(out);
		try {
			p.accept(searchResults);
		} finally {
			p.close();
		}
	}

	private List<TrafficServerSearchResultObject> searchText(HttpServletRequest request, TrafficServer ts) {
		TrafficServerTextSearchInput inputs = new TrafficServerTextSearchInput();
		inputs.setText(request.getParameter("q"));
		
		return ts.search.text.search(inputs);
	}

	private List<TrafficServerSearchResultObject> searchGeo(HttpServletRequest request, TrafficServer ts) {
		// Both coordinates must parse. A missing "lng" makes Double.parseDouble throw
		// NullPointerException, and a non-numeric value throws NumberFormatException; both
		// propagate to the caller.
		double[] latlng = new double[] { Double.parseDouble(request.getParameter("lat")), Double.parseDouble(request.getParameter("lng")) };
		String radiusM = request.getParameter("rad");
		Enum<?> recordType = null;
		/* search for either solvedex.traffic.formats.GeoType */
		try {
			// "rectype" is tried as a GeoType first and then as a GeoType_Additional. valueOf
			// throws on a null or unknown name, and both exceptions are swallowed, leaving
			// recordType null, which means no type filter.
			recordType = GeoType.valueOf(request.getParameter("rectype"));
		} catch (Exception e) {}
		/* or solvedex.traffic.network.io.GeoType_Additional */ 
		if (recordType == null) {
			try {
				recordType = GeoType_Additional.valueOf(request.getParameter("rectype"));
			} catch (Exception e) {}
		}
		
		// search defaults
		TrafficServerSpatialSearchInput spatialInputs = new TrafficServerSpatialSearchInput();
		spatialInputs.coordinate.setLatLng(latlng);
		// The radius is parsed as a double and then truncated, so "150.7" becomes 150. A missing
		// or invalid value leaves the input's default radius.
		try { spatialInputs.radiusM = (int) Double.parseDouble(radiusM); } catch (Exception e) {}
		if (recordType != null) {
			spatialInputs.setOneReturnObject(recordType);
		}
		
		return ts.search.spatial.searchAllByCoordinate(spatialInputs);
	}
}
