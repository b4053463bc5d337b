/*
 * Reads comma-separated vehicle error files in the layout written by WimnetCommentWriter back into
 * VehicleSummary objects, together with the boolean flags that follow the fixed fields on each
 * line. read adds each vehicle whose flag at a chosen index is true to a VehicleList, and
 * readSummary counts how many lines set each flag index. Both methods detect the format from the
 * first line. A header ending in _FIXEDFIELDS means version 2 and is skipped; any other first line
 * means version 1 and is parsed as data. One flags array is refilled by interpretV1 or interpretV2
 * for each line and is read straight afterwards.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleSummary;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.StringTokenizer;

public class WimnetCommentReader {
	/**
	 * Flag capacity per line; filterid must be below this value, and flags beyond it stop the flag
	 * parsing without an error.
	 */
	private int MAX_FLAGS = 20;

	public WimnetCommentReader() {
	}

	public void read(File f, int filterid, VehicleList result, int locid,
			long startVehId) throws Exception {
		assertFileExists(f);
		FileReader fir = new FileReader(f);
		LineNumberReader lnr = new LineNumberReader(fir);
		try {
			boolean[] flags = new boolean[MAX_FLAGS];
			VehicleSummary vs;
			StringBuffer headerOrFirstLine_NotSureYet = new StringBuffer();
			// Version 2 stays in force unless readHeader throws because the first line lacks the
			// _FIXEDFIELDS suffix.
			int version = 2; // assume
			if (lnr.ready()) {
				try {
					readHeader(lnr, headerOrFirstLine_NotSureYet);
				} catch (Exception ex) {
					version = 1;
					// In version 1 the first line is real data, so it is converted and filtered
					// like every later line instead of being dropped.
					if (headerOrFirstLine_NotSureYet.length() > 0) {
						vs = convertLineByVersion(version,
								headerOrFirstLine_NotSureYet.toString(), locid,
								startVehId, flags);
						if (flags[filterid])
							result.add(vs);
					}
				}
			}
			while (lnr.ready()) {
				vs = convertLineByVersion(version, lnr.readLine(), locid,
						startVehId, flags);
				if (flags[filterid])
					result.add(vs);
			}
		} finally {
			lnr.close();
		}
	}

	private VehicleSummary convertLineByVersion(int version, String line,
			int locid, long startVehId, boolean[] flags) throws Exception {
		VehicleSummary vs = new VehicleSummary();
		if (version == 1)
			interpretV1(line, vs, flags);
		else
			interpretV2(line, vs, flags);

		vs.setLocId(locid);
		// File ids are shifted by startVehId, so id 5 with startVehId 1000 becomes 1005; the
		// location is always replaced with locid.
		vs.setId(vs.getId() + startVehId);
		return vs;
	}

	private void readHeader(LineNumberReader lnr, StringBuffer result)
			throws Exception {
		String header = lnr.readLine();
		// The line is stored in result in both cases, so the caller can reparse it as data when
		// the exception signals that there is no header.
		if (header.endsWith("_FIXEDFIELDS")) {
			result.append(header);
			return;
		}
		result.append(header);
		throw new Exception(); // no header used...
	}

	public int[] readSummary(File f) throws Exception {
		assertFileExists(f);
		FileReader fir = new FileReader(f);
		LineNumberReader lnr = new LineNumberReader(fir);
		try {
			boolean[] flags = new boolean[MAX_FLAGS];
			// result[i] counts the lines whose flag i is true; for example, flags "true false
			// true" add one to result[0] and one to result[2].
			int[] result = new int[flags.length];
			VehicleSummary vs;

			StringBuffer headerOrFirstLine_NotSureYet = new StringBuffer();
			int version = 2; // assume
			if (lnr.ready()) {
				try {
					readHeader(lnr, headerOrFirstLine_NotSureYet);
				} catch (Exception ex) {
					version = 1;
					if (headerOrFirstLine_NotSureYet.length() > 0) {
						vs = new VehicleSummary();
						if (version == 1)
							interpretV1(headerOrFirstLine_NotSureYet
									.toString(), vs, flags);
						else
							interpretV2(headerOrFirstLine_NotSureYet
									.toString(), vs, flags);

						for (int i = 0; i < flags.length; i++)
							if (flags[i])
								result[i]++;
					}
				}
			}
			while (lnr.ready()) {
				vs = new VehicleSummary();
				if (version == 1)
					interpretV1(lnr.readLine(), vs, flags);
				else
					interpretV2(lnr.readLine(), vs, flags);
				for (int i = 0; i < flags.length; i++)
					if (flags[i])
						result[i]++;
			}
			return result;
		} finally {
			lnr.close();
		}
	}

	private void assertFileExists(File file) throws Exception {
		if (file == null)
			ThrowWimnetException.eventFileNotAvailable("Null");
		if (!file.exists())
			ThrowWimnetException.eventFileNotAvailable(file.getAbsolutePath());
	}

	private SimpleDateFormat sdf = TimeUtils
			.simpleDateFormat(WimnetCommentWriter.DATE_FORMAT);

	private void interpretV1(String line, VehicleSummary vehicle, boolean[] flags)
			throws Exception {
		StringTokenizer st = new StringTokenizer(line, ",");
		// The first token, the error sequence number, is skipped. StringTokenizer collapses
		// adjacent commas, so an empty field shifts every later field.
		st.nextToken();
		vehicle.setId(Long.parseLong(st.nextToken()));
		vehicle.setTime((sdf.parse(st.nextToken())).getTime());
		vehicle.setNumberOfAxles(Integer.parseInt(st.nextToken()));
		vehicle.setNumberOfGroups(Integer.parseInt(st.nextToken()));
		vehicle.setVehicleClass(Integer.parseInt(st.nextToken()));
		vehicle.setSpeed(Double.parseDouble(st.nextToken()));
		vehicle.setGrossMass(Double.parseDouble(st.nextToken()));
		vehicle.setLength(Double.parseDouble(st.nextToken()));
		// Flags sit in the tenth comma token as space-separated words, and each word equal to true
		// (ignoring case) sets its position. Any parse problem, including more words than
		// MAX_FLAGS, ends the loop silently and keeps the flags already set.
		try {
			// The flags array is reused between lines, so it is cleared first and a shorter flag
			// list leaves the remaining flags false.
			Arrays.fill(flags, false);
			StringTokenizer st_flags = new StringTokenizer(st.nextToken(), " ");
			int flagId = 0;
			while (st_flags.hasMoreTokens()) {
				flags[flagId] = Boolean.valueOf(st_flags.nextToken())
						.booleanValue();
				flagId++;
			}
		} catch (Exception ex) {
		}
	}

	private void interpretV2(String fullLine, VehicleSummary vehicle, boolean[] flags)
			throws Exception {
		// Version 2 lines split at the first '|'. The fixed fields before it end with the vendor
		// status, and the text after it holds the flags. A line without '|' makes substring throw,
		// which ends the whole read.
		int endOfFixedPortion = fullLine.indexOf((int) '|');
		String fixedPortion = fullLine.substring(0, endOfFixedPortion);
		// | is one character at end of fixed portion
		String floatingPortion = fullLine.substring(endOfFixedPortion + 1);

		StringTokenizer st = new StringTokenizer(fixedPortion, ",");
		st.nextToken();
		vehicle.setId(Long.parseLong(st.nextToken()));
		vehicle.setTime((sdf.parse(st.nextToken())).getTime());
		vehicle.setNumberOfAxles(Integer.parseInt(st.nextToken()));
		vehicle.setNumberOfGroups(Integer.parseInt(st.nextToken()));
		vehicle.setVehicleClass(Integer.parseInt(st.nextToken()));
		vehicle.setSpeed(Double.parseDouble(st.nextToken()));
		vehicle.setGrossMass(Double.parseDouble(st.nextToken()));
		vehicle.setLength(Double.parseDouble(st.nextToken()));
		vehicle.setVendorstatus(Integer.parseInt(st.nextToken()));
		try {
			Arrays.fill(flags, false);
			StringTokenizer st_flags = new StringTokenizer(floatingPortion, " ");
			int flagId = 0;
			while (st_flags.hasMoreTokens()) {
				flags[flagId] = Boolean.valueOf(st_flags.nextToken());
				flagId++;
			}
		} catch (Exception ex) {
		}
	}

}
