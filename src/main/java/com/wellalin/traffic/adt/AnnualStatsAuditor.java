/*
 * Writes a comma-separated audit log of an annual statistics run. Each line holds the milliseconds
 * since construction, a quoted station id, an action and a detail. The constructor writes a "start
 * process,<method>,<filter>" line and close writes "end process". getComputationAndFilterMethod
 * later reads the start line back from the file. When no file is given, out stays null and every
 * method returns without writing. "<br />" lines mark sections, and stack traces are wrapped in
 * "<!--" and "-->".
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class AnnualStatsAuditor  implements Closeable {
	private PrintWriter out;
	private long startTime;
	private DecimalFormat df1 = new DecimalFormat("0.0");
	
	
	/**
	 * @param f the file path where this data is stored
	 * @return two values: [computation method('EST_METHOD', opt)], [criteria]
	 */
	public static String[] getComputationAndFilterMethod(File f) throws IOException {
		// Reads only the first line. A log begins "<ms>,,,start process,X,Y", so pos is past 0 and
		// skipping the 14 characters of the marker leaves "X,Y", which splits into {"X","Y"}.
		// Otherwise it returns {null, null}.
		BufferedReader reader = new BufferedReader(new FileReader(f));

		try {
			String line = reader.readLine();
			int pos = line != null ? line.indexOf("start process,") : -1;
			if (pos>0) {
				final String[] nv = StringTool.split(line.substring(pos+14), ',');
				if (nv.length == 1) return new String[]{nv[0], null};
				if (nv.length >= 2) return new String[]{nv[0], nv[1]};
			}
		} finally {
			reader.close();
		}
		
		return new String[2];
	}
	
	
	public AnnualStatsAuditor(File f, ADTFactory.EST_METHOD compMethod, _PublishAnnualStatisticsDirectlyToDB.FilterByDataType filterMethod) throws Exception {
		this.startTime = System.currentTimeMillis();
		
		if (f!=null) {
			this.out = new PrintWriter(f);
			// The elapsed time prefix keeps the marker away from position 0, which the parser's
			// pos>0 check needs.
			this.activity(true, "start process,"+compMethod.getId()+","+filterMethod, false);
		}
	}
	
	public final void processStationStart(TrafficMonitoringStation station) {
		if (this.out==null) return;
		
		final StringBuilder info = new StringBuilder();
		info.append("lanes="+station.size()+",parent=");
		info.append(station.getParentStationId()!=null ? station.getParentStationId() : "");
		info.append(",dsc=");
		final DataStorageCode dsc = new DataStorageCode(station);
		info.append(dsc.toString());
		// Gives a line such as "lanes=2,parent=,dsc=..." with an empty parent when the station has
		// none.
		this.log(true, station.getClientID(), "start", info.toString());
	}
	
	
	public void processStationEnd(TrafficMonitoringStation station, _PublishAnnualStatisticsDirectlyToDB.HandleStationResult wasPublished) {
		if (this.out==null) return;
		
		final StringBuilder name = new StringBuilder();
		name.append("published="+wasPublished.didPublish);
		// The statistic name and value are added only for published stations, separated from the
		// flag by ";".
		if (wasPublished.didPublish) {
			name.append(";").append(wasPublished.statName).append("=").append(wasPublished.statValue);
		}
		
		this.log(true, station.getClientID(), "end", name.toString());
	}
	

	public void dontProcessStat(_AnnualStationStat stat) {
		if (this.out==null) return;
		
		this.log(true, stat.stationId, "no_process_stat", stat.getYearOfRecentAADT()+","+stat.ERROR_CODE+","+stat.ERROR_PARAM);
	}



	public void logPublication(AnnualPublicationStationRecord rec) {
		if (this.out==null) return;

		this.log(true, rec.getClientID(), "publish_data", this.df1.format(rec.getOverallValue()));
	}
	
	
	/**
	 * With addTime true, id "A1", action "start" and obj "lanes=2" this writes
	 * 153,"A1",start,lanes=2. Null parts leave empty fields, so every line keeps four columns.
	 */
	public void log(boolean addTime, String stationId, String action, Object obj) {
		if (this.out == null) return;
		
		final StringBuilder line = new StringBuilder();
		if (addTime) line.append(System.currentTimeMillis()-this.startTime);
		line.append(',');
		if (stationId != null) {
			line.append('"').append(stationId).append('"');
		}
		line.append(',');
		if (action != null) {
			line.append(action);
		}
		line.append(',');
		line.append(obj != null ? obj.toString() : "");
		this.out.println(line.toString());
		// Flushing after each line keeps the file complete up to the last event even if the run
		// stops early.
		this.out.flush();
	}


	public void activity(String stationId, String event, boolean newSection) {
		if (this.out == null) return;
		
		if (newSection) {
			// Section marker lines carry no columns and sit between log lines.
			out.println("<br />");
		}
		
		this.log(true, stationId, null, event);
	}



	public void activity(boolean addTime, String event, boolean newSection) {
		if (this.out == null) return;

		if (newSection) out.println("<br />");
		this.log(addTime, null, null, event);
	}
	

	public void printHeader(String value) {
		activity(false, value, true);
	}
	
	
	public void error(_AnnualStationStat stat) {
		if (this.out == null) return;
		this.log(true, stat.stationId, "ERROR", "\""+stat.ERROR_CODE+"\", \""+stat.ERROR_PARAM+"\"");
	}
	
	
	public void error(TrafficMonitoringStation station, Exception ex) {
		if (this.out == null) return;
		this.log(true, station.getClientID(), "ERROR", "\""+ex.getMessage()+"\"");

		// Archived stations get only the error line; other exceptions also get their stack trace
		// inside a comment block.
		if (!(ex instanceof _PublishAnnualStatisticsDirectlyToDB.StationIsArchivedException)) {
			out.println("<!--");
			out.println(StackTrace.toString(ex));
			out.flush();
			out.println("-->");
		}
		
		out.flush();
	}
	

	@Override
	public void close() {
		if (this.out == null) return;
		
		// Writes the final timed line before the writer is closed.
		this.activity(true, "end process", false);
		out.close();
	}

}
