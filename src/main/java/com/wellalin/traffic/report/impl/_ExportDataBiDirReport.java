/*
 * Exports tallies for a station that has exactly two destination directions as one file, either in
 * the UniData layout or as XML. For each direction, each logging position's tallies run through
 * the standard tally export pipeline into a temp file of its own. Those files are then loaded into
 * one DayTallyFileAdd per direction, and the per-position files are deleted. The two adders feed
 * either a UniData consumer, one day at a time, or an XML writer bound to a two-position station
 * built here. The result object then reads the finished temp file.
 */
package com.wellalin.traffic.report.impl;

import com.caldelin.wim.unidata.UniDataByLaneConsumer;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.IMDTallyConsumer;
import com.wellalin.traffic.dao.db.DayTallyFileAdd;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleProcessTreeBuilder;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.queries.ExportQuery;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.ExportReportResult;
import com.wellalin.traffic.report.util.ExportReportResultAsXML;
import com.ixnovia.apputils.TProperties;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class _ExportDataBiDirReport extends Report {

	@Override
	public ReportInfo getInfo() {
		// Declares the report id "exportdatabidir", version 1.1, with a single "_format"
		// parameter; the positional flags and the two -1 values are read by the ReportInfo
		// constructor.
		ReportInfo result = new ReportInfo("exportdatabidir", "1.1",
			ReportInfo.ReportParam.createArray("_format"),
			true,
			true,true,
			false,false,true,
			true,true,false,false,
			false,true,
			false,
			-1,-1);
		return result;
	}

	/**
	 * Single-location and combined requests both ignore the given location ids and export the
	 * whole request site.
	 */
	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		return doReport(request);
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locid) throws Exception {
		return doReport(request);
	}

	@Override
	protected ReportResult doReport(ReportRequest request) throws Exception {
		// The format defaults to "wimnetxml"; only the UniData key is matched, so this default and
		// any other value take the XML branch.
		TrafficMonitoringStation site = request.getSite();
		return doReport(request.getFromTime(),request.getToTime(),
			site,request.getTimeFilter(),toProps(request),
			request.getParameter("_format","wimnetxml"));
	}

	public ReportResult doReport(long fromTime, long toTime,
		TrafficMonitoringStation site, String timeFilter,Properties props,
		String format) throws Exception {
		// tallies are collected separately for each of the two destination directions
		TimeFilter tf = null;
		// Any exception from the lookup is swallowed, leaving tf null; the pipelines then get a
		// one-element filter array holding null.
		try { tf = getService().getPs().getPsTimeFilters().getByNameAndObjectId(timeFilter,Integer.toString(site.getId()),TimeFilterGroupLevel.STATION); } catch (Exception ex) { }
		int[] dirs = site.getLoggingPositions().destinationDirections();
		// Both output layouts index dirs[0] and dirs[1], so a station with one or three directions
		// is rejected here, before any file is created.
		if(dirs.length != 2) {
			throw new Exception("Station "+site.getClientID()+" does not have exactly 2 destination directions. It has: "+dirs.length);
		}
		// The returned adders are in the same order as dirs, with direction dirs[0] at index 0.
		DayTallyFileAdd[] producers = doReport(site,props,fromTime,toTime,tf);
		ExportReportResult result = null;
		String tempFile = null;
		// The format is compared to the UniData key ignoring case, so "unidata" and "UNIDATA" both
		// select the .dat output.
		if(format.equalsIgnoreCase(ExportQuery.VehicleExportFormat.UNIDATA_KEY.getId())) {
			tempFile = super.createTempFile("bidir_","dat");
			convertToUnidata(producers,tempFile,site);
			result = new ExportReportResult();
		} else {
			tempFile = super.createTempFile("bidir_","xml");
			// Passing null as the top-level element leaves that choice to VehicleXMLWriter.
			writeToXMLTallyFile(producers,dirs,tempFile,null);
			result = new ExportReportResultAsXML();
		}
		result.readFile(tempFile);
		return result;
	}

	/**
	 * Re-reads the destination directions and gathers, for each one, the logging position ids for
	 * that direction.
	 */
	private DayTallyFileAdd[] doReport(TrafficMonitoringStation site, Properties props, long fromTime, long toTime, TimeFilter tf) throws Exception {
		int[] dirs = site.getLoggingPositions().destinationDirections();
		int[] locids_dir1 = site.getLoggingPositions().getDirection(dirs[0],true).toArray();
		int[] locids_dir2 = site.getLoggingPositions().getDirection(dirs[1],true).toArray();
		String[] result_dir1 = getWellalinTallyFiles(locids_dir1,fromTime,toTime,tf,props);
		DayTallyFileAdd adder_dir1 = new DayTallyFileAdd();
		// Ids 1 and 2 are the same ids given to the two positions of the station built in
		// writeToXMLTallyFile.
		adder_dir1.setLocId(1);
		adder_dir1.load(result_dir1);
		String[] result_dir2 = getWellalinTallyFiles(locids_dir2,fromTime,toTime,tf,props);
		DayTallyFileAdd adder_dir2 = new DayTallyFileAdd();
		adder_dir2.setLocId(2);
		adder_dir2.load(result_dir2);
		// The per-position files are deleted only after both adders have loaded them.
		deleteFiles(result_dir1);
		deleteFiles(result_dir2);
		return new DayTallyFileAdd[]{ adder_dir1, adder_dir2};
	}

	private void deleteFiles(String[] files) {
		for(int i = 0; i < files.length; i++) {
			new File(files[i]).delete();
		}
	}

	/**
	 * Runs one pipeline per location id and returns one temp file path per id, in input order; for
	 * example, ids {11,12} give two files with prefixes "bidir_11" and "bidir_12". Each file is
	 * written by an IMDTallyConsumer that sits at the end of the standard tally export pipeline.
	 */
	private String[] getWellalinTallyFiles(
		int[] locids, long fromTime, long toTime, TimeFilter tf, Properties p) throws Exception {
		String[] result = new String[locids.length];
		for(int i = 0; i < locids.length; i++) {
			result[i] = createTempFile("bidir_"+locids[i],"dat");
			VehicleConsumer consumer = new IMDTallyConsumer();
			consumer.setAddress(result[i]);
			consumer.setLocId(locids[i]);
			TimeFilter[] timeFilters = new TimeFilter[] { tf };
			VehicleProcessTreeBuilder vb = new VehicleProcessTreeBuilder(getService());
			VehicleFilter tree = vb.standardTallyExportPipeline(consumer,
				new int[] {locids[i]},timeFilters);
			PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(locids[i],null);
			// The tree is initialised before tallies are pushed into it and closed in finally,
			// even when getTallies throws.
			tree.init(null);
			try { export.getTallies(fromTime,toTime,false,null,true,tree); }
			finally { tree.close(); }
		}
		return result;
	}

	/**
	 * Copies every request parameter, by name, into a fresh Properties object.
	 */
	protected Properties toProps(ReportRequest request) throws Exception {
		Properties props = new Properties();
		Iterator en = request.getParameterNames();
		while(en.hasNext()) {
			String name = en.next().toString();
			props.setProperty(name,request.getParameter(name));
		}
		return props;
	}

	private void writeToXMLTallyFile(TrafficFileDecoder[] producers, int[] dirs, String combinedFile, String topLevelElement) throws Exception {
		// creating dummy station here:
		TrafficMonitoringStation spn = new TrafficMonitoringStation(0);
		// Position 1 takes the direction pair as (dirs[1], dirs[0]) and position 2 takes it
		// reversed.
		spn.addPosition(1,1,1,dirs[1],dirs[0]);
		spn.addPosition(2,2,1,dirs[0],dirs[1]);
		VehicleXMLWriter writer = new VehicleXMLWriter();
		writer.setTopLevelElement(topLevelElement);
		writer.setAddress(combinedFile);
		writer.init(spn);
		try {
			// Both producers feed the same writer one after the other, so all direction-1 records
			// come before direction-2 records.
			producers[0].join(writer);
			producers[0].produce();
			producers[1].join(writer);
			producers[1].produce();
		} finally {
			// The producers are closed even on failure; the writer is closed only after both have
			// produced.
			producers[0].close();
			producers[1].close();
		}
		writer.close();
	}

	private void convertToUnidata(DayTallyFileAdd[] dirs, String tempFile, TrafficMonitoringStation spn) throws Exception {
		UniDataByLaneConsumer consumer = new UniDataByLaneConsumer();
		consumer.setAddress(tempFile);
		consumer.init(spn,(TProperties)null);
		try {
			// Walks the union of both adders' time spans in steps of one day. For example, if
			// direction 1 covers days D to D+2 and direction 2 covers D+1 to D+3, the loop visits
			// D to D+3, four days in all.
			long firstTime = dirs[0].getFirsttime();
			if(dirs[1].getFirsttime() < firstTime) {
				firstTime = dirs[1].getFirsttime();
			}
			long lastTime = dirs[0].getLasttime();
			if(dirs[1].getLasttime() > lastTime) {
				lastTime = dirs[1].getLasttime();
			}
			for(long currentTime = firstTime; currentTime <= lastTime; currentTime += TimeUtils.MSEC_IN_DAY) {
				WimnetTally[] tly1 = dirs[0].getDay(currentTime);
				WimnetTally[] tly2 = dirs[1].getDay(currentTime);
				// Pairs the i-th tally of each direction for the same day, so tly2 must hold at
				// least tly1.length entries.
				for(int i = 0; i < tly1.length; i++) {
					consumer.doFilter(tly1[i],tly2[i]);
				}
			}
		} finally {
			consumer.close();
		}
	}
}
