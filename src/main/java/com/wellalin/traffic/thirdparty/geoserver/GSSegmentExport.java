/*
 * Writes traffic segments as text lines for GeoServer. The first line is a header that declares
 * each attribute's name and type. Each segment then gets one line of the form "segment.<key>="
 * followed by pipe-separated fields and a three-point LINESTRING. The file variant opens a
 * PrintStream, passes every segment to the per-segment write, and closes the stream in a finally
 * block even if a segment fails. The header depends on the instance counter numSegs, so one
 * instance writes it only once, before the first segment it ever writes.
 */
package com.wellalin.traffic.thirdparty.geoserver;

import bias.security.User;

import solvedex.gctraffic.segmentcomp.GCTrafficSegment;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

public class GSSegmentExport {

	public int getMessageID() {
		return 2268;
	}

	public String getId() {
		return "geoserverseg";
	}


	/**
	 * Counts segments written by this instance and is never reset here; zero means the header is
	 * still due.
	 */
	private int numSegs=0;

	/**
	 * Any exception from a segment stops the loop, but the finally block still closes the file,
	 * which then holds only the lines written so far.
	 */
	public void write(File result, List<GCTrafficSegment> segments, User user) throws Exception {
		PrintStream out = new PrintStream(result);
		try {
			for (GCTrafficSegment segment : segments) {
				write(out, segment, user);
			}
		} finally {
			out.close();
		}

	}


	public void write(PrintStream writer, GCTrafficSegment segment, User user) {

		if (numSegs==0) {
			// prepend the header
			writer.println("_=csegid:String,lrsid:String,rfc:Integer,rsys:Integer,numdirs:Integer,dir:Integer,aadt:Integer,pct_truck:Float,coord:Geometry:srid=4326");
		}

		String line = toString(segment);
		writer.println(line);

		numSegs++;
	}

	/**
	 * Field order must match the header: csegid, lrsid, rfc, rsys, numdirs, dir, aadt, pct_truck,
	 * coord.
	 */
	private String toString(GCTrafficSegment segment) {
		StringBuilder result = new StringBuilder("segment.");
		result.append(segment.getReferencing().getSegmentKey());
		result.append('=');
		result.append(notNull(segment.getReferencing().getClientSegmentID()));
		result.append('|');
		result.append(notNull(segment.getReferencing().getLRSID()));
		result.append('|');
		result.append(segment.getReferencing().getRoadFC());
		result.append('|');
		result.append(segment.getReferencing().getRoadSysID());
		result.append('|');
		// numdirs is derived from the one-way flag: a one-way segment writes 1 and any other
		// writes 2.
		result.append(segment.getReferencing().isOneWay()?1:2);
		result.append('|');
		result.append(segment.getReferencing().getDirection());
		result.append('|');

		result.append(segment.getVolumeData().getAADT());
		result.append('|');
		result.append(segment.getClassData().getPctTrucks());
		result.append('|');

		// WKT points are longitude first, then latitude, in the order start, center, end; start
		// lon -75.1, lat 45.2 gives "LINESTRING(-75.1 45.2,...".
		result.append("LINESTRING(");
		result.append(segment.getGeometry().start.longitude);
		result.append(' ');
		result.append(segment.getGeometry().start.latitude);
		result.append(',');
		result.append(segment.getGeometry().center.longitude);
		result.append(' ');
		result.append(segment.getGeometry().center.latitude);
		result.append(',');
		result.append(segment.getGeometry().end.longitude);
		result.append(' ');
		result.append(segment.getGeometry().end.latitude);
		result.append(')');

		return result.toString();
	}

	/**
	 * StringBuilder.append of a null String writes the text "null", so null becomes an empty field
	 * instead.
	 */
	public static String notNull(String value) {
		return value!=null? value : "";
	}




}
