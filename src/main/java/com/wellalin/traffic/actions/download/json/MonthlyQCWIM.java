/*
 * Answers monthly quality-control queries for WIM stations, dispatching on the q parameter to one
 * of four writers. The station list is written as a GeoJSON feature collection, and the
 * group-statistic and spectra charts as Plotly traces built from report data the QC service
 * returns; the flags query asks the QC service for flags. Writers that honour a callback wrap
 * their output as name( ... ), validating the name first and writing the closing parenthesis in a
 * finally block.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.InputQueryType;
import com.wellalin.traffic.qa.wim.GroupTypes;
import com.wellalin.traffic.qa.wim.WIMQCStatsEnum;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.GeoJSONWriter;
import com.ixnovia.io.json.SimpleJSONWriter;

import solvedex.formats.reports.NumericReportData;
import solvedex.formats.reports.NumericReportDataAndHeader;
import solvedex.formats.reports.NumericReportDataPlotlyTraceEncoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.operators.GeoObjectNarrative;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

/**
 * Reports monthly QC charts for WIM raw data
 */
public class MonthlyQCWIM extends TrafficServerJSONHandler
{
	/**
	 * Each constant's name is a value accepted for q.
	 */
	public enum WIMQCOutputTypesEnum { stationsingroup, channelaxlegroupstat, channelaxlegroupfreq, channelaxlegroupflags };
	@Override
	protected void describe(JSONInputParamDescription result)
	{
		result.setInfo("Gets monthly QC for WIM sites", InputQueryType.rawtraffic, true, false, "wimqc");
		result.addInputParam("q", "Query type", null);
	}
	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception
	{
		// Enum.valueOf throws IllegalArgumentException for an unknown q and NullPointerException
		// when q is absent, so no writer runs in either case.
		WIMQCOutputTypesEnum q = WIMQCOutputTypesEnum.valueOf(request.getParameter("q"));
		String callBack = request.getParameter("callback");
		boolean metricOrUS = true;			// TODO this should be a parameter of some kind
		switch (q)
		{
			case stationsingroup:
				writeStations(callBack, json);
				break;
			case channelaxlegroupstat:
			{
				String stationID = request.getParameter("stationid");
				String dir_lane = request.getParameter("dir_lane");
				String grouptypeid = request.getParameter("grouptypeid");
				String chartid = request.getParameter("chartid");
				writeGroupStatChart(callBack, stationID, dir_lane, grouptypeid, chartid, metricOrUS, json);
				break;
			}
			case channelaxlegroupfreq:
			{
				String stationID = request.getParameter("stationid");
				String dir_lane = request.getParameter("dir_lane");
				// year and month fall back to -1 when not supplied.
				int year = request.getParameter("year", -1);
				int month = request.getParameter("month", -1);
				writeSpectraChart(callBack, stationID, dir_lane, year, month, metricOrUS, json);
				break;
			}
			case channelaxlegroupflags:
			{
				String stationID = request.getParameter("stationid");
				String dir_lane = request.getParameter("dir_lane");
				int year = request.getParameter("year", -1);
				int month = request.getParameter("month", -1);
				writeFlags(callBack, stationID, dir_lane, year, month, json);
				break;
			}
		}
	}

	public void writeStations(String callback, PrintWriter out) throws Exception
	{
		List<RawTrafficDataStation> stations = service.getQCForWIM().getStations();
		// With a callback the output becomes JSONP: the validated name and an opening parenthesis
		// come first.
		if (callback != null)
			out.write(checkCallback(callback)+"(");

		GeoJSONWriter p = GeoJSONWriter.initAsFeatureCollection(out);
		try
		{
			for (RawTrafficDataStation s : stations)
			{
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("channels", s.getNumberOfChannels());
				Integer siteID = WellalinPRNData.getSiteID(s);
				properties.put(WellalinPRNData.TrafficServerSystemLabels.tssiteid.name(), siteID);	// may not have one
				Integer tsmeastype = s.SL.getOtherSystemStationLabel(WellalinPRNData.TrafficServerSystemLabels.tsmeastype.name(), 0);
				properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.meastype.getTSID(), tsmeastype);

				for (ChannelData cd : s.getAllChannels())
				{
					// Per-channel keys embed the channel ID, so channel 3 yields channel_3_laneto,
					// channel_3_dirto and channel_3_locid on the same station's properties.
					properties.put("channel_"+cd.getChannelID()+"_laneto", cd.to1.lane.getId());
					properties.put("channel_"+cd.getChannelID()+"_dirto", cd.to1.getDir().getId());
					int locID = WellalinPRNData.getLocID(cd);
					properties.put("channel_"+cd.getChannelID()+"_locid", locID);
				}
				GeoJSONParser.Point point = new GeoJSONParser.Point(s.SG.point.latitude, s.SG.point.longitude);
				p.writeFeature(s.SI.getValue(), point, properties);
			}
		}
		finally
		{
			// Closing the writer and the parenthesis in finally keeps the GeoJSON and the JSONP
			// wrapper closed even when a station throws midway.
			p.close();
			if (callback != null)
				out.println(")");
		}
	}


	public void writeGroupStatChart(String callback, String stationID, String dir_lane, String groupTypeID, String chartID, boolean metricOrUS, PrintWriter out) throws Exception
	{
		// Both names must match enum constants exactly; a missing or misspelled chartid or
		// grouptypeid throws before any data is read.
		WIMQCStatsEnum stat = WIMQCStatsEnum.valueOf(chartID);
		GroupTypes groupType = GroupTypes.valueOf(groupTypeID);
		NumericReportData ndr = service.getQCForWIM().getGroupStatChartData(stationID, dir_lane, groupType, stat, metricOrUS);
		NumericReportDataPlotlyTraceEncoder enc2 = new NumericReportDataPlotlyTraceEncoder();
		// The report is wrapped with an empty filename and header, and the encoder writes the
		// traces straight to out.
		enc2.encode(new NumericReportDataAndHeader(ndr, new RawTrafficDataFilename(), new RawTrafficDataHeader()), null, out);
	}

	public void writeSpectraChart(String callback, String stationID, String dir_lane, int year, int month, boolean metricOrUS, PrintWriter out) throws Exception
	{
		NumericReportData ndr = service.getQCForWIM().getSpectraChartData(stationID, dir_lane, year, month, metricOrUS);
		NumericReportDataPlotlyTraceEncoder enc2 = new NumericReportDataPlotlyTraceEncoder();
		enc2.encode(new NumericReportDataAndHeader(ndr, new RawTrafficDataFilename(), new RawTrafficDataHeader()), null, out);
	}


	/**
	 * Accepts only a JavaScript-style identifier path: a letter, underscore or dollar first, then
	 * letters, digits, underscores, dollars or dots. For example cb.onData_1 passes, while 1cb or
	 * alert() throws IllegalArgumentException; a null callback is returned as null.
	 */
	private static String checkCallback(String callback)
	{
		if (callback != null && !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
			throw new IllegalArgumentException("Invalid callback name");
		return callback;
	}

	public void writeFlags(String callback, String stationID, String dir_lane, int year, int monthJanEq1, PrintWriter out) throws Exception
	{
		if (callback != null)
			out.write(checkCallback(callback)+"(");
		// The finally block writes the closing parenthesis even if the flag lookup throws.
		try
		{
			// build a list of Flags
			service.getQCForWIM().getQCFlags(stationID, dir_lane, year, monthJanEq1);

			out.write("null");	// TODO needs to do something for a list of objects
		}
		finally
		{
			if (callback != null)
				out.println(")");
		}
	}
}
