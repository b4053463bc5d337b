/*
 * Exports one month of vehicle records for every station in a configured station group, writing
 * one text file per station into the service's temp directory. doExecuteMonth reads the group,
 * format, time filter and event filter from the process properties. exportGroup then resolves the
 * format's writer, works out the month's time window and runs VehiclesDownload once per station.
 * addMonthlyDefaultProperties declares those same four properties, with the format defaulting to
 * ExportQuery.VehicleExportFormat.DELIMITEDAUS_KEY.
 */
package com.wellalin.traffic.bp.system;

import bias.app.contman.WebContent;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.VehiclesDownload;
import com.wellalin.traffic.bp.MonthlyBusinessProcessDefinition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.queries.ExportQuery;
import com.ixnovia.apputils.TProperties;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Properties;

public class MonthlyExportDataDefinition extends MonthlyBusinessProcessDefinition {

	public MonthlyExportDataDefinition() {
		super();
	}
	
	/**
	 * Properties that are not set arrive as null. The method reports true once every station is
	 * written, and any export failure propagates as an exception.
	 */
	protected boolean doExecuteMonth(User user, int year, int month, Object userInput, WimnetProgressMeter meter) throws Exception {
		String stationGroupId = super.getProperties().getProperty("_sitegroup", null);
		String format = super.getProperties().getProperty("format", null);
		String timeFilter = super.getProperties().getProperty("_timefilter", null);
		String qaFilter = super.getProperties().getProperty("_qafilter", null);
		exportGroup(user, stationGroupId, format, timeFilter, qaFilter, year, month, userInput, meter);
		return true;
	}
	
	private void exportGroup(User user, String stationGroupId, String format, String timeFilter, String qaFilter, int year, int month, Object userInput, WimnetProgressMeter meter) throws Exception {
		Properties wimprops = new Properties();
		ExportQuery query = new ExportQuery();
		// The format's WebContent key holds the writer name under "_writer". That name is passed
		// to VehiclesDownload through wimprops.
		WebContent content = query.getFormat(format, 0);
		wimprops.setProperty("writer", content.getKey().getPart("_writer"));
		
		VehiclesDownload export = new VehiclesDownload();
		
		// The window starts at midnight on the first of the month and ends exactly one calendar
		// month later. Passing month 1, for example, spans from the first of month 1 to the first
		// of month 2.
		GregorianCalendar cal = TimeUtils.newCalendar(year, month, 1, 0, 0, 0, 0);
		long fromTime = cal.getTimeInMillis();
		cal.add(GregorianCalendar.MONTH, 1);
		long toTime = cal.getTimeInMillis();
		
		StationList stations = new StationList();
		// Fills stations with the members of the station group named in the properties.
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupId, true, true, 200, stations);
		for (int i=0;i<stations.size();i++) {
			TrafficMonitoringStation station = stations.get(i);
			// Each station gets its own output path, built from its client id, and only the
			// DIRECTION_TO stream is exported.
			export.doProcess("vehicles", user, station, null, Stream.STREAM_TYPE.DIRECTION_TO, fromTime, toTime, wimprops, timeFilter, 0, false, null, qaFilter, true, getFile(station.getClientID(), year, month).getAbsolutePath(), -1, meter);
		}
	}
	
	/**
	 * Treats month as zero-based and adds one for the name, padding single digits. For client id
	 * AB, month 8 gives AB, then the year, then 09 and .TXT. Month 10 gives 11 with no padding.
	 */
	private File getFile(String stationId, int year, int month) {
		month++;
		StringBuffer sb = new StringBuffer(stationId);
		sb.append(year);
		if (month<10) sb.append('0');
		sb.append(month);
		sb.append(".TXT");
		return new File(getService().getConfiguration().getTempDir(), sb.toString());
	}
	
	public String getDescription() {
		return "Monthly WIM Data Extract";
	}

	protected void addMonthlyDefaultProperties(TProperties result) {
		result.put(super.newDefaultProperty("format", "Format", ExportQuery.VehicleExportFormat.DELIMITEDAUS_KEY.getId(), null));
		result.put(super.newDefaultProperty("_sitegroup", "Station group", null, null));
		result.put(super.newDefaultProperty("_timefilter", "Time filter", null, null));
		result.put(super.newDefaultProperty("_qafilter", "Event filter", null, null));
	}

}
