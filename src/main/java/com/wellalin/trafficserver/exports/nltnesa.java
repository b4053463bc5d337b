/*
 * Exports a CSV for one year, given by the "year" request parameter, with one row for each segment
 * of the server's network that has an ESA statistic in that year. Each segment's ESA and ADT
 * statistics for the year are looked up and handed to NLTN_ESA_Printer, which writes the header
 * and rows into the target file.
 */
package com.wellalin.trafficserver.exports;

import com.wellalin.trafficserver.TrafficServer;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;
import solvedex.traffic.network.GCNetworkSegment;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;
import java.util.function.DoublePredicate;

public class nltnesa extends TSDownload {

	@Override
	public TSDownload.TSDownloadType execute(String[] pathitems, HttpServletRequest request, HttpServletResponse resp, TrafficServer ts, File f, DoublePredicate predicate) throws Exception {

		// A missing or non-numeric "year" makes parseInt throw NumberFormatException before the
		// file is opened.
		int year = Integer.parseInt(request.getParameter("year"));
		
		OpenGeoNetworkID networkID = ts.getOpenGeoNetworkID();
		
		// Built from a File, so the printer owns its writer and close in the finally block closes
		// it even when a lookup throws.
		NLTN_ESA_Printer out = new NLTN_ESA_Printer(f);
		try {
			
			List<GCNetworkSegment> segments = ts.getPsOpenGeo().getPsSegmentsWithStatistics().getSegmentsWithStatisticInYear(networkID, year, "ESA");
			
			for(GCNetworkSegment s: segments) {
				OpenGeoDBStatisticList listForSeg = ts.getPsOpenGeo().getPsStatistics().getForYear(networkID, s.getAsLong(), year, new String[] { "ESA", "ADT" });
				out.accept(s, listForSeg);
			}
			
		} finally {
			out.close();
		}

		// Year Y gives the file name "Y_nltn_esa.csv".
		return new TSDownload.TSDownloadType(year + "_nltn_esa.csv", SolveDexProjectFileTypeEnum.csv.mime);
	}

	@Override
	public boolean isText() {
		return true;
	}

}
