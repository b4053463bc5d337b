/*
 * Writes hurricane evacuation results as a tab-delimited text file, keeps an append-only log of
 * each write, and reads the text back into records for XML output. output logs a start line and
 * calls outputTXT, which writes the header from getFields when the file is new and then one
 * fmtTXTRecord line per result; output then logs the end or the error. loadTXTReport skips the
 * header and parses each line with fromString, and loadCurrentAsXML passes those records to
 * writeXML. Writer and reader must agree on column order, on MAX_LANES and on the newDateFormat
 * pattern.
 */
package com.wellalin.traffic.hurricane;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.MetricUnitFormatter;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResult;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResultRecord;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.io.dbf.DBFField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HurricaneIO {

	private final String FILENAME = "Wellalin_HE";

	/**
	 * Every record has exactly this many speed and volume columns, so arrays shorter than this
	 * make fmtTXTRecord throw.
	 */
	public static final int MAX_LANES = 8;

	public static final String DELIMITER = "\t";

	/**
	 * Pattern "0" writes historical values with no decimals, so 12.4 becomes "12" and is read back
	 * as 12.0.
	 */
	private DecimalFormat df0 = new DecimalFormat("0");

	public File output(HurricaneEvacuationReportResult rr, File dir,
			boolean append, UnitFormatter format) throws Exception {
		File f = new File(dir, getTXTFilename());
		// If outputTXT throws, length is still 0, so the error log line reports 0 results before
		// the exception is rethrown.
		int length = 0;
		try {
			log(dir, "start", rr, length, null);
			length = outputTXT(rr, f, append, format);
			log(dir, "end", null, length, null);
			return f;
		} catch (Exception ex) {
			log(dir, "error", null, length, ex);
			throw ex;
		}
	}

	public String getTXTFilename() {
		return FILENAME + ".txt";
	}

	public String getLOGFilename() {
		return FILENAME + "-LOG.txt";
	}

	public SimpleDateFormat newDateFormat() {
		// The tab inside the pattern makes one formatted time fill two columns, a date column and
		// an hour column.
		return TimeUtils.simpleDateFormat("MM/dd/yyyy" + DELIMITER + "HH");
	}

	/**
	 * Appends one tab-separated line: a fixed number, the current time and the comment, then the
	 * result's time range, run time and count when rr is given; stack traces follow on their own
	 * lines. Any failure while logging is caught and dropped, so logging never changes what output
	 * returns or throws.
	 */
	public void log(File dir, String comment, ReportResult rr, int countResults,
			Exception ex) {
		File log = new File(dir, getLOGFilename());
		try {
			FileOutputStream fos = new FileOutputStream(log, true);
			try {
				PrintWriter pw = new PrintWriter(fos);
				try {
					pw.print(176900);
					pw.print('\t');
					pw.print(TimeUtils.formatDateTime(new Date(TimeUtils
							.now(true))));
					pw.print('\t');
					pw.print(comment);
					pw.print('\t');
					if (rr != null) {
						pw.print(TimeUtils.formatDateTime(new Date(rr
								.getFromTime())));
						pw.print('\t');
						pw.print(TimeUtils.formatDateTime(new Date(rr
								.getToTime())));
						pw.print('\t');
						pw.print(rr.getRunTime());
						pw.print('\t');
						pw.print(countResults);
					} else {
						pw.print(' ');
						pw.print('\t');
						pw.print(' ');
						pw.print('\t');
						pw.print(' ');
						pw.print('\t');
						pw.print(' ');
						pw.print(countResults);
					}
					pw.println();
					pw.flush();
					if (rr != null && rr.hasError()) {
						rr.getException().printStackTrace(pw);
					}
					if (ex != null) {
						ex.printStackTrace(pw);
					}
				} finally {
					pw.flush();
					pw.close();
				}
			} finally {
				fos.close();
			}
		} catch (Exception ex2) {
		}
	}

	private int outputTXT(HurricaneEvacuationReportResult result, File file,
			boolean append, UnitFormatter format) throws Exception {
		SimpleDateFormat sdf = newDateFormat();

		// opening the stream creates the file, so check for it beforehand
		boolean writeHeader = (!append) || (!file.exists());
		FileOutputStream fos = new FileOutputStream(file, append);
		try {
			PrintWriter pw = new PrintWriter(fos);
			try {
				if (writeHeader) {
					writeTXTHeader(getFields(), DELIMITER, pw);
				}
				// Each index reads the result's parallel getters; locids is passed empty with
				// useLocIds false, so it is never read.
				for (int i = 0; i < result.size(); i++) {
					String rec = fmtTXTRecord(result.getSiteID(i),
							result.getSiteOwnerId(i), result.getLoggerId(i),
							result.getEndTime(i), result.getSpeeds(i),
							result.getVolumes(i), result.getHistorical(i),
							result.getDirections(i), new int[0], false, sdf,
							format);
					pw.print(rec);
					println(pw);
				}
				return result.size();
			} finally {
				pw.flush();
				pw.close();
			}
		} finally {
			fos.flush();
			fos.close();
		}
	}

	/**
	 * Only the field names are used; the first is written without a leading delimiter, so the
	 * header has as many columns as a record.
	 */
	private void writeTXTHeader(DBFField[] fields, String delim, PrintWriter pw)
			throws Exception {
		pw.print(fields[0].getName());
		for (int i = 1; i < fields.length; i++) {
			pw.print(delim);
			pw.print(fields[i].getName());
			pw.flush();
		}
		println(pw);
	}

	/**
	 * Lines always end in CRLF whatever the platform, and each line is flushed at once.
	 */
	private void println(PrintWriter pw) {
		pw.print("\r\n");
		pw.flush();
	}

	/**
	 * Individual record reader/writer methods
	 */
	public String fmtTXTRecord(int siteID, String stationId, String loggerId,
			long endHour, double[] speeds, int[] volumes, double[] historical,
			int[] directions, int[] locids, boolean useLocIds,
			SimpleDateFormat sdf, UnitFormatter format) {
		// A record has loggerId, date, hour, 8 speeds, 8 volumes, 2 historic values, 2 directions
		// and stationId, which is 24 columns and matches the 24 names from getFields when
		// useLocIds is false.
		String delimiter = DELIMITER;
		// A null formatter defaults to metric with "en".
		if (format == null) {
			format = new MetricUnitFormatter("en");
		}
		StringBuilder result = new StringBuilder(loggerId);
		result.append(delimiter);
		if (sdf != null) {
			result.append(sdf.format(new Date(endHour)));
		} else {
			// Without a date format the raw millisecond value fills a single column, so a reader
			// must then also pass a null format.
			result.append(endHour);
		}
		if (useLocIds) {
			for (int j = 0; j < MAX_LANES; j++) {
				result.append(delimiter);
				result.append(locids[j]);
			}
		}
		for (int j = 0; j < MAX_LANES; j++) {
			result.append(delimiter);
			result.append(format.convertSpeed(speeds[j], 0));
		}
		for (int j = 0; j < MAX_LANES; j++) {
			result.append(delimiter);
			result.append(volumes[j]);
		}
		result.append(delimiter);
		result.append(df0.format(historical[0]));
		result.append(delimiter);
		result.append(df0.format(historical[1]));

		result.append(delimiter);
		result.append(toDirection(directions, 0));
		result.append(delimiter);
		result.append(toDirection(directions, 1));

		result.append(delimiter);
		result.append(stationId);
		return result.toString();
	}

	public void fromString(String toRead,
			HurricaneEvacuationReportResultRecord result, boolean useLocIds,
			SimpleDateFormat sdf, UnitFormatter format) throws Exception {
		if (format == null) {
			format = new MetricUnitFormatter("en");
		}
		// Columns are consumed in the same order fmtTXTRecord writes them, with INDEX advancing
		// once per column; locids is always allocated and stays all zero when useLocIds is false.
		int INDEX = 0;
		String[] valuesX = toRead.split(DELIMITER);
		result.setLoggerId(valuesX[INDEX++]);
		if (sdf != null) {
			// The split separated the date and the hour, so both tokens are rejoined with the
			// delimiter to match the newDateFormat pattern.
			result.startHour = sdf.parse(valuesX[INDEX++] + DELIMITER
					+ valuesX[INDEX++]).getTime();
		} else {
			result.startHour = Long.parseLong(valuesX[INDEX++]);
		}
		result.speeds = new double[MAX_LANES];
		result.volumes = new int[MAX_LANES];
		result.locids = new int[MAX_LANES];
		if (useLocIds) {
			for (int i = 0; i < MAX_LANES; i++) {
				result.locids[i] = Integer.parseInt(valuesX[INDEX++]);
			}
		}
		for (int i = 0; i < MAX_LANES; i++) {
			result.speeds[i] = format.parseSpeed(valuesX[INDEX++]);
		}
		for (int i = 0; i < MAX_LANES; i++) {
			result.volumes[i] = Integer.parseInt(valuesX[INDEX++]);
		}
		result.historical = new double[2];
		result.historical[0] = Double.parseDouble(valuesX[INDEX++]);
		result.historical[1] = Double.parseDouble(valuesX[INDEX++]);

		result.directions = new int[2];
		result.directions[0] = fromDirection(valuesX[INDEX++]);
		result.directions[1] = fromDirection(valuesX[INDEX++]);
		// The station id is the last column; a line without it throws here, the exception is
		// caught, and the station id is left unset.
		try {
			result.setStationId(valuesX[INDEX++]);
		} catch (Exception ignore) {
		}
	}

	private int fromDirection(String direction) {
		return Compass.fromString(direction).code();
	}

	private String toDirection(int[] TMGdirections, int index) {
		// An index past the array gives an empty column, and a code that the 2001 label lookup
		// rejects is written as its plain number.
		if (index < TMGdirections.length) {
			try {
				// convert to 2001
				return StationRecordFieldEnum.Direction_of_Travel_Code
						.get2001Label(TMGdirections[index]);
			} catch (Exception ex) {
				return Integer.toString(TMGdirections[index]);
			}
		}
		return "";
	}

	/**
	 * A missing file gives an empty list; the first line is read and discarded as the header, and
	 * each remaining line is parsed without locids, using the default formatter. A malformed line
	 * throws and ends the load.
	 */
	public List<HurricaneEvacuationReportResultRecord> loadTXTReport(File file)
			throws Exception {
		ArrayList<HurricaneEvacuationReportResultRecord> result = new ArrayList<>();
		if (!file.exists()) {
			return result;
		}
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line = null;
			if (br.ready()) {
				line = br.readLine();
			}

			SimpleDateFormat sdf = newDateFormat();
			while (br.ready()) {
				HurricaneEvacuationReportResultRecord rec = new HurricaneEvacuationReportResultRecord();
				line = br.readLine();
				fromString(line, rec, false, sdf, null);
				result.add(rec);
			}
		} finally {
			br.close();
		}
		return result;
	}

	public void writeXML(List<HurricaneEvacuationReportResultRecord> list,
			XMLWriter writer) {
		SimpleDateFormat sdfDate = TimeUtils.simpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat sdfTime = TimeUtils.simpleDateFormat("HH:mm");

		// Both date_end and time_end come from startHour; the close tag sits in finally, so the
		// root element is closed even when a record throws.
		writer.writeOpenTag("realtimereport");
		try {
			for (HurricaneEvacuationReportResultRecord record : list) {
				writer.writeOpenTag("heresult");
				writer.writeTag("stationid", record.getStationID());
				writer.writeTag("loggerid", record.getLoggerId());

				writer.writeTag("date_end",
						sdfDate.format(record.startHour));
				writer.writeTag("time_end",
						sdfTime.format(record.startHour));
				for (int i = 0; i < record.speeds.length; i++) {
					writer.writeTag("speed" + (i + 1), record.speeds[i]);
				}
				for (int i = 0; i < record.volumes.length; i++) {
					writer.writeTag("volume" + (i + 1), record.volumes[i]);
				}
				writer.writeTag("historica", record.historical[0]);
				writer.writeTag("historicb", record.historical[1]);
				writer.writeTag("directiona", record.directions[0]);
				writer.writeTag("directionb", record.directions[1]);
				writer.writeCloseTag("heresult");
			}

		} finally {
			writer.writeCloseTag("realtimereport");
		}
	}

	private DBFField[] getFields() throws Exception {
		// Layout: 0 SiteId, 1 Date, 2 EndHour, 3–10 speeds, 11–18 volumes, 19–20 historic, 21–22
		// directions, 23 StationId; the offsets 3 and 11 fit a MAX_LANES of 8, since 3+8=11 and
		// 11+8=19.
		DBFField[] fields = new DBFField[24];
		fields[0] = DBFField.createStringField("SiteId", 10);

		fields[1] = DBFField.createDateField("Date");
		fields[2] = DBFField.createIntField("EndHour");
		for (int i = 0; i < MAX_LANES; i++) {
			fields[3 + i] = DBFField.createDoubleField("Speed" + (i + 1));
		}

		for (int i = 0; i < MAX_LANES; i++) {
			fields[11 + i] = DBFField.createDoubleField("Volume" + (i + 1));
		}

		fields[19] = DBFField.createDoubleField("HistoricA");
		fields[20] = DBFField.createDoubleField("HistoricB");

		fields[21] = DBFField.createStringField("DirectionA", 10);
		fields[22] = DBFField.createStringField("DirectionB", 10);

		fields[23] = DBFField.createStringField("StationId", 10);
		return fields;
	}

	public void loadCurrentAsXML(File dir, XMLWriter writer) throws Exception {
		// When the file is absent nothing is written, not even the root tag.
		File file = new File(dir, getTXTFilename());
		if (file.exists()) {
			List<HurricaneEvacuationReportResultRecord> list = loadTXTReport(file);
			writeXML(list, writer);
		}
	}
}
