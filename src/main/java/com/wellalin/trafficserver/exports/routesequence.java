/*
 * Exports the segments of one named route for one year into the target file, in a format chosen by
 * the request. execute looks up the route from the third path item, reads the "year" and "f"
 * parameters, and hands the route, a per-segment annual statistics lookup and the value filter to
 * the chosen format's print. The returned file name combines the route's source ID, the year and
 * the format name, and the format supplies the MIME type.
 */
package com.wellalin.trafficserver.exports;

import com.wellalin.trafficserver.TrafficServer;

import solvedex.opengeodb.io.GCNetworkCSV;
import solvedex.opengeodb.io.GCNetworkSegmentStationAnnualStats;
import solvedex.traffic.network.GCNetworkRoutePair;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.util.function.DoublePredicate;
import java.util.function.LongFunction;

public class routesequence extends TSDownload {

	@Override
	public boolean isText() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.wellalin.trafficserver.exports.TSDownload#execute(java.lang.String[], jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse, com.wellalin.trafficserver.TrafficServer, java.io.File, java.util.function.DoublePredicate)
	 */
	@Override
	public TSDownload.TSDownloadType execute(String[] pathitems, HttpServletRequest request, HttpServletResponse resp, TrafficServer ts, 
			File f, DoublePredicate predicate) throws Exception {
		// pathitems[2] is the route name; "year" is required, "f" selects the format (default txt)
		
		GCNetworkRoutePair route = ts.getPsOpenGeo().getPsRoutes().getRouteFromName(ts.getOpenGeoNetworkID(), pathitems[2], true);
		// A missing or non-numeric "year" throws NumberFormatException.
		int year = Integer.parseInt(request.getParameter("year"));
		String f1 = request.getParameter("f"); 
		if (f1 == null) f1 = RouteSequenceFormatEnum.txt.name();
		// valueOf needs the exact constant name; any other value of "f" throws
		// IllegalArgumentException.
		RouteSequenceFormatEnum fmt = RouteSequenceFormatEnum.valueOf(f1);
		
		// The lookup is built for the requested year, so every statistic the format prints comes
		// from that year.
		fmt.print(route, year, ts.getPsStationSegments().newStationFromSegment(year), f, predicate);
		
		// A route with source ID "R1", year 5 and format txt gives "R1_5.txt".
		return new TSDownload.TSDownloadType(route.getSourceID() + "_" + year + "." + fmt.name(), fmt.mime);
		
	}
	
	/**
	 * Each constant carries its MIME type and writes the route in its own way.
	 */
	enum RouteSequenceFormatEnum {
		txt("text/plain") {

			@Override
			public void print(GCNetworkRoutePair route, int year, LongFunction<GCNetworkSegmentStationAnnualStats> getStats,
					File f, DoublePredicate predicate) throws Exception {
				// The CSV helper reads each segment's annual statistics through the lookup built
				// for the year.
				final GCNetworkCSV g = new GCNetworkCSV();
				g.getAnnualStatDataFromSegment = getStats;
				PrintWriter out = new PrintWriter(f);
				try {
					// The positive direction is written first with the flag true, then the
					// negative direction with false; a direction the route lacks is skipped.
					if (route.positive != null) { 
						g.printSegments(out, route.positive.segments(), true, predicate);
					}
					if (route.negative != null) {
						g.printSegments(out, route.negative.segments(), false, predicate);
					}
				} finally {
					out.close();
				}
			} },
		kml("application/vnd.google-earth.kml+xml") {

			@Override
			public void print(GCNetworkRoutePair route, int year, LongFunction<GCNetworkSegmentStationAnnualStats> getStats,
					File f, DoublePredicate predicate) throws Exception {
			}
		};

		public final String mime;
		
		RouteSequenceFormatEnum(final String mime) {
			this.mime = mime;
		}

		/**
		 * Writes the route into f; the printers own the writer they open and close it themselves.
		 */
		public abstract void print(GCNetworkRoutePair route, int year, LongFunction<GCNetworkSegmentStationAnnualStats> getStats, File f, DoublePredicate predicate) throws Exception;
		
	}

}
