/*
 * Renders a route pair as an HTML table with one row per sequence ID, positive-direction segments
 * on the left and negative on the right. It writes through YetAnotherHTMLTablePrinter, plus raw
 * writes for row and source-cell tags. print places segments into rows by sequence ID and collects
 * those with non-positive IDs in deadSegments. printDeadSegments then lists those in a second
 * table, so it only has content after print. Options must be set before print, and deadSegments
 * keeps accumulating across print calls on one instance.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;

import solvedex.formats.io.ToJSONValue;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentList;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.function.Function;

public class RouteSegmentsTableWidget {

	public static class RouteSegmentsTableWidgetOptions extends 
				YetAnotherHTMLTablePrinter.HTMLTableWidgetOptions
	{
		/**
		 * Name of a script function; when set, each row's onclick calls it with (this, seqID,
		 * positive ID, positive source ID, negative ID, negative source ID).
		 */
		public String onclickRow = null;
		public String stationIDClassname = "td_segmenthasstation";
		/**
		 * When set, source cells of segments for which it returns non-null get stationIDClassname
		 * as their class and the returned ID as their title.
		 */
		public Function<GCNetworkSegment, String> getStationIDOnSegment;
	}
	
	public final RouteSegmentsTableWidgetOptions options;
	public final YetAnotherHTMLTablePrinter.HTMLTableWidgetOptions deadSegmentOptions;
	/**
	 * Index 0 collects positive-direction segments with sequence ID at most 0, index 1 the
	 * negative ones; filled by print and never cleared.
	 */
	public final GCNetworkSegmentList[] deadSegments;
	
	private final PrintWriter out;
	
	public RouteSegmentsTableWidget(Writer w)
	{
		options = new RouteSegmentsTableWidgetOptions();
		deadSegmentOptions = new YetAnotherHTMLTablePrinter.HTMLTableWidgetOptions();
		deadSegments = new GCNetworkSegmentList[]{ new GCNetworkSegmentList(), 
					new GCNetworkSegmentList() };
		out = ConvertWriter.toPW(w);
	}
	
	public void print(GCNetworkRoutePair route)
	{
		// Row count is the route's maximum sequence ID, capped at 1000; zero or less prints
		// nothing at all, not even the header.
		int rows = route.getMaxSequenceID();
		if (rows <= 0)
			return;
		else if (rows > 1000)
			rows = 1000;
		
		GCNetworkSegment[][] pairs = new GCNetworkSegment[rows][2];
	
		int negSeqID, seqID;
		
		if (route.positive != null)
		{
			for (GCNetworkSegment s : route.positive.segments())
			{
				// Segments with a sequence ID above rows are neither placed in a row nor added to
				// deadSegments.
				if (s.sequenceID > 0 && s.sequenceID <= rows)
				{
					seqID = s.sequenceID;								
					// Sequence IDs are 1-based, so ID 1 lands in row 0; a later segment with the
					// same ID replaces an earlier one.
					pairs[seqID - 1][0] = s;
				}
				else if (s.sequenceID <= 0)
					deadSegments[0].add(s);
			}
		}
		
		if (route.negative != null)
		{
			for (GCNetworkSegment s : route.negative.segments())
			{
				if (s.sequenceID > 0 && s.sequenceID <= rows)
				{
					// The negative column is filled in reverse: with rows = 5, sequence 1 goes to
					// row 4 and sequence 5 to row 0.
					negSeqID = rows - s.sequenceID;
					pairs[negSeqID][1] = s;
				}
				else if (s.sequenceID <= 0)
					deadSegments[1].add(s);
			}	
		}
		
		printTable(route, pairs, rows);
	}
	
	private void printTable(GCNetworkRoutePair route, 
				GCNetworkSegment[][] pairs, 
				int rows)
	{
		YetAnotherHTMLTablePrinter table = 
				new YetAnotherHTMLTablePrinter(
						options, out);
		
		table.openTable();
		table.openHead();
		
		table.openTR();
		table.printTH(null);
		if (route.positive != null)
			table.printTH(3, route.positive.getDirection().toHTML() +  " " + CardinalityWidget.toString(true));
		else
			table.printTH(null);
		
		if (route.negative != null)
			table.printTH(3, route.negative.getDirection().toHTML() + " " + CardinalityWidget.toString(false));
		else
			table.printTH(null);
		
		table.closeTR();
		// Seven header cells: the row-number column plus three per direction.
		table.printTRTH(null, "Source", null, "Description", "Source", null, "Description");
		table.closeHead();
		table.openBody();
		
		for (int row = 0; row < rows; row++)
			printRow(row+1, pairs[row], table);

		table.closeBody();
		table.closeTable();
	}
	
	public void printDeadSegments()
	{
		// With no dead segments in either direction, no second table is written.
		if (deadSegments[0].size() + deadSegments[1].size() == 0)
			return;
		
		YetAnotherHTMLTablePrinter table = 
				new YetAnotherHTMLTablePrinter(deadSegmentOptions, out);
		
		table.openTable();
		table.openHead();
		
		table.printTRTH("+ve", "-ve");
		table.closeHead();
		table.openBody();
		table.openTR();
		
		// Each direction's dead segments share one cell, each line holding source ID and
		// description, separated by <br />.
		StringBuilder ptv = new StringBuilder(), ntv = new StringBuilder();
		
		for (GCNetworkSegment s : deadSegments[0])
		{
			ptv.append(s.getSourceID() + " " + s.attributes.description);
			ptv.append("<br />");			
		}
		
		for (GCNetworkSegment s : deadSegments[1])
		{
			ntv.append(s.getSourceID() + " " + s.attributes.description);
			ntv.append("<br />");			
		}
		
		table.printTD(ptv);
		table.printTD(ntv);
		
		table.closeTR();
		table.closeBody();
		table.closeTable();
	}
	
	/**
	 * Used to render source IDs as literals among the onclick call arguments.
	 */
	private Function<Object, String> toJScriptVariable = 
			new ToJSONValue('\'');
	
	private String getTDForSegment(GCNetworkSegment segment)
	{
		// Built by hand instead of through the table printer so the cell can carry the station
		// class and title attributes.
		StringBuilder sb = new StringBuilder("<td");
		if (options.getStationIDOnSegment != null)
		{
			String stationID = options.getStationIDOnSegment.apply(segment);
			if (stationID != null)
			{
				sb.append(" class=\"");
				sb.append(options.stationIDClassname);
				sb.append('"');
				sb.append(" title=\"");
				sb.append(stationID);
				sb.append('"');
			}
		}
		
		sb.append('>');
		sb.append(segment.getSourceID());
		sb.append("</td>");
		return sb.toString();
	}
	
	private void printRow(int seqID, 
				GCNetworkSegment[] pair,
				YetAnotherHTMLTablePrinter table) 
	{
		// The row tag is written straight to out so it can carry onclick; the table printer was
		// built on the same writer, so the output stays in order.
		out.print("<tr");
		if (options.onclickRow != null)
		{
			StringBuilder params = new StringBuilder("this, ");
			params.append(seqID);
			params.append(", ");
			// A missing side contributes "-1, null", keeping six arguments; e.g. row 3 with only a
			// positive segment gives (this, 3, id, literal, -1, null).
			if (pair[0] != null)
			{
				params.append(pair[0].getAsLong());
				params.append(", ");
				params.append(toJScriptVariable.apply(pair[0].sourceID));			
			}
			else
				params.append("-1, null");
				
			params.append(", ");
			if (pair[1] != null)
			{
				params.append(pair[1].getAsLong());
				params.append(", ");
				params.append(toJScriptVariable.apply(pair[1].sourceID));			
			}
			else
				params.append("-1, null");			
				
			out.print(" onclick=\"" + options.onclickRow + "(" + params.toString() + ")\"");
		}
		
		out.print('>');
		table.printTH(Integer.valueOf(seqID));
		
		if (pair[0] != null)
		{			
			out.print(getTDForSegment(pair[0]));
			table.printTD(pair[0].getDirection());
			table.printTD(pair[0].attributes.description);
		}
		else
		{
			// Three empty cells keep the side aligned with the header's three-column span.
			table.printTD(null);
			table.printTD(null);
			table.printTD(null);						
		}
		
		if (pair[1] != null)
		{						
			out.print(getTDForSegment(pair[1]));
			table.printTD(pair[1].getDirection());
			table.printTD(pair[1].attributes.description);
		}
		else
		{
			table.printTD(null);
			table.printTD(null);
			table.printTD(null);						
		}	
		
		out.println("</tr>");
	}
}
