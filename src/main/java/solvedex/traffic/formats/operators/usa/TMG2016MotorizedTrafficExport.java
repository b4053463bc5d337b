package solvedex.traffic.formats.operators.usa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import solvedex.formats.units.EnumMassUnit;
import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.RawTrafficDataOperator;

/**
 * Writes traffic data as one file of fixed-column Traffic Monitoring Guide records, in the 2001
 * layout (two-digit years, numeric functional class, metric weights) or the 2013 layout used by
 * TMG 2016 (four-digit years, rural/urban functional class, US customary weights):
 * <ul>
 * <li>VOL: volume records ("3"), one per channel and day: the 24 hourly volumes, the day of week
 * (1 Sunday) and the restriction code.</li>
 * <li>CLA: classification records ("C"), one per channel and hour: the volume and the counts of
 * the classes 1 to the highest class of the data (or maxClasses).</li>
 * <li>SPD: speed records ("D"), one per channel and hour: the volume and the count of each speed
 * bin of the data.</li>
 * <li>PVF: weight records ("W"), one per vehicle with axles: class, speed, gross weight, axles and
 * each axle's weight and spacing from the axle in front; 2001: km/h, 100 kg, decimeters; 2013:
 * mph, tens of pounds, tenths of feet.</li>
 * </ul>
 * Counts come from the hourly and shorter tallies, and lanes and directions of travel from the
 * channels (lane 0 when a channel has none). Counts and weights are padded with zeros.
 */
public class TMG2016MotorizedTrafficExport implements RawTrafficDataOperator {

	public static class TMASExportOptions extends TMGExportOptions {
		public TMG2016MotorizedOutputType outputType = TMG2016MotorizedOutputType.VOL;
		/** true for the 2001 layout, false for the 2013 layout */
		public boolean use2001 = true;
		/** the highest class written in classification records; 0 for the highest of the data */
		public int maxClasses = 0;
	}

	public final TMASExportOptions options = new TMASExportOptions();
	private File outputFile;

	@Override
	public void operate(RawTrafficData data) throws IOException {
		// The constant's name is the file extension, so renaming a constant renames the files
		// written.
		outputFile = options.getOutputFile(data, options.outputType.name());
		File parent = outputFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			// Creates missing directories; if they still don't exist, opening the stream below
			// throws.
			parent.mkdirs();
		}
		// Only digits, letters and '\n' are written. PrintWriter does not throw on write errors,
		// so they are caught by checkError after close.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.US_ASCII));
		try {
			switch (options.outputType) {
			case VOL:
				writeVolume(data, out);
				break;
			case CLA:
				writeClass(data, out);
				break;
			case SPD:
				writeSpeed(data, out);
				break;
			case PVF:
				writeWeight(data, out);
				break;
			}
		} finally {
			out.close();
		}
		// Reports any error of the writes or the close, which PrintWriter would otherwise swallow.
		if (out.checkError()) {
			throw new IOException("Failed to write " + outputFile);
		}
	}

	/**
	 * @return the file the last operate wrote, null before
	 */
	public File getOutputFile() {
		return outputFile;
	}

	// RECORDS

	private void writeVolume(RawTrafficData data, PrintWriter out) {
		// the hourly volumes of each channel and day
		TreeMap<String, long[]> days = new TreeMap<String, long[]>();
		// Keeps the first period of each day and channel; its channel and time give the record's
		// direction, lane, date and day of week.
		TreeMap<String, TMGExportOptions.PeriodCounts> first = new TreeMap<String, TMGExportOptions.PeriodCounts>();
		for (TMGExportOptions.PeriodCounts pc : TMGExportOptions.periods(data, true)) {
			long day = RawFmtUtils.trimDay(pc.time).getTimeInMillis();
			// Zero-padded numbers sort as text in number order, so records come out by day, then
			// by channel, e.g. "00000001458000000000/0000000007".
			String key = String.format("%020d/%010d", day, pc.channelID);
			long[] hours = days.get(key);
			if (hours == null) {
				hours = new long[24];
				days.put(key, hours);
				first.put(key, pc);
			}
			// Periods within the same hour add into it: hour 0 to 23 of the period's start.
			hours[RawFmtUtils.getHour(pc.time)] += pc.total();
		}
		for (String key : days.keySet()) {
			TMGExportOptions.PeriodCounts pc = first.get(key);
			StringBuilder r = start('3', data);
			if (options.use2001) {
				pad(TMGExportOptions.getFunctionalClass(data), 2, r);
			} else {
				int fc = TMGExportOptions.getFunctionalClass(data);
				// The 2013 layout splits the numeric class: 1 to 7 are rural ("3R"), 8 and up are
				// urban less 7 (11 becomes "4U"). A missing class, 0, gives "0R".
				r.append(fc <= 7 ? fc + "R" : (fc - 7) + "U");
			}
			r.append(options.getStationID(data));
			channel(data.header.getChannel(pc.channelID), r);
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(pc.time);
			date(gc, r);
			// Calendar counts Sunday as 1, as the record does.
			pad(gc.get(Calendar.DAY_OF_WEEK), 1, r);
			for (long v : days.get(key)) {
				// 24 fields of 5 digits. An hour with more than 99999 vehicles is written as
				// 99999.
				pad(v, 5, r);
			}
			// Always "no restrictions"; nothing in the data sets another code.
			r.append(options.use2001 ? TMG2016CountRestrictionCodes.ok.get2001Value() : TMG2016CountRestrictionCodes.ok.get2013Value());
			out.print(r);
			out.print('\n');
		}
	}

	private void writeClass(RawTrafficData data, PrintWriter out) {
		// Without vehicle classification no records are written, and the file is left empty.
		if (!data.header.T.TC.isRecording()) {
			return;
		}
		int classes = data.header.T.TC.HighestClassID;
		if (options.maxClasses > 0) {
			// maxClasses can only narrow: a value above the data's highest class has no effect.
			classes = Math.min(classes, options.maxClasses);
		}
		for (TMGExportOptions.PeriodCounts pc : TMGExportOptions.periods(data, true)) {
			StringBuilder r = hourRecord('C', data, pc);
			if (!options.use2001) {
				// data time interval: not given; restrictions
				r.append(' ');
				r.append(TMG2016CountRestrictionCodes.ok.get2013Value());
			}
			pad(pc.total(), 5, r);
			for (int c = 1; c <= classes; c++) {
				pad(pc.classCount(c), 5, r);
			}
			out.print(r);
			out.print('\n');
		}
	}

	private void writeSpeed(RawTrafficData data, PrintWriter out) {
		if (!data.header.T.TS.isRecording()) {
			return;
		}
		int bins = data.header.T.TS.numberOfBins;
		for (TMGExportOptions.PeriodCounts pc : TMGExportOptions.periods(data, true)) {
			StringBuilder r = hourRecord('D', data, pc);
			pad(pc.total(), 5, r);
			for (int b = 0; b < bins; b++) {
				// A tally with fewer bins than the header gets 0 for the rest; bins beyond the
				// header's count are not written.
				pad(b < pc.speeds.size() ? pc.speeds.get(b) : 0, 5, r);
			}
			out.print(r);
			out.print('\n');
		}
	}

	private void writeWeight(RawTrafficData data, PrintWriter out) {
		for (VehicleRec v : data.observations()) {
			List<AxleRec> axles = v.axles;
			// A vehicle without axles has no weight record.
			if (axles.isEmpty()) {
				continue;
			}
			StringBuilder r = start('W', data);
			r.append(options.getStationID(data));
			channel(data.header.getChannel(v.channelID), r);
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(v.getTime());
			date(gc, r);
			pad(gc.get(Calendar.HOUR_OF_DAY), 2, r);
			pad(v.getTCValue(), 2, r);
			if (options.use2001) {
				pad(Math.round(v.speedKph), 3, r);
				// Units of 100 kg, rounded from the double: 2345 kg gives 23.45, which is written
				// as 23.
				pad(Math.round(TMGExportOptions.grossKg(v) / 100), 4, r);
				pad(axles.size(), 2, r);
				for (int i = 0; i < axles.size(); i++) {
					if (i > 0) {
						// Spacing of axle i from the axle in front, in decimeters (3.46 m gives
						// 35). The first axle has no spacing, so n axles give n - 1 spacings.
						pad(Math.round(axles.get(i).aspaceMeters * 10), 3, r);
					}
					pad(Math.round(axles.get(i).amassKg / 100), 3, r);
				}
			} else {
				pad(Math.round(EnumSpeedUnit.mph.toNative(v.speedKph)), 3, r);
				// Tens of pounds in 6 digits: 36004 lb gives 3600.
				pad(Math.round(EnumMassUnit.lb.toNative(TMGExportOptions.grossKg(v)) / 10), 6, r);
				pad(axles.size(), 2, r);
				for (int i = 0; i < axles.size(); i++) {
					if (i > 0) {
						// Tenths of a foot: 4.26 ft gives 43.
						pad(Math.round(EnumShortLengthUnit.foot.toNative(axles.get(i).aspaceMeters) * 10), 4, r);
					}
					pad(Math.round(EnumMassUnit.lb.toNative(axles.get(i).amassKg) / 10), 5, r);
				}
			}
			out.print(r);
			out.print('\n');
		}
	}

	// FIELDS

	/**
	 * @return the record type and the state code
	 */
	private StringBuilder start(char recordType, RawTrafficData data) {
		StringBuilder r = new StringBuilder(160);
		r.append(recordType);
		pad(options.getStateCode(data), 2, r);
		return r;
	}

	/**
	 * @return the fields that records of a channel and hour start with, up to the hour
	 */
	private StringBuilder hourRecord(char recordType, RawTrafficData data, TMGExportOptions.PeriodCounts pc) {
		StringBuilder r = start(recordType, data);
		r.append(options.getStationID(data));
		channel(data.header.getChannel(pc.channelID), r);
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(pc.time);
		date(gc, r);
		pad(gc.get(Calendar.HOUR_OF_DAY), 2, r);
		return r;
	}

	private static void channel(ChannelData cd, StringBuilder r) {
		pad(TMGExportOptions.direction(cd), 1, r);
		pad(TMGExportOptions.lane(cd), 1, r);
	}

	/**
	 * Year (two or four digits), month, day.
	 */
	private void date(GregorianCalendar gc, StringBuilder r) {
		int year = gc.get(Calendar.YEAR);
		// 2001 keeps the last two digits (2016 gives "16"); 2013 writes "2016".
		pad(options.use2001 ? year % 100 : year, options.use2001 ? 2 : 4, r);
		// Calendar months count from 0.
		pad(gc.get(Calendar.MONTH) + 1, 2, r);
		pad(gc.get(Calendar.DAY_OF_MONTH), 2, r);
	}

	/**
	 * Right-aligned, padded with zeros; a value too wide for the field is written at the field's
	 * largest value.
	 */
	private static void pad(long value, int width, StringBuilder r) {
		// Width 5 gives a largest value of 99999; larger values are clipped to it, and negative
		// ones become 0 in TMGExportOptions.pad.
		long max = (long) Math.pow(10, width) - 1;
		TMGExportOptions.pad(Math.min(value, max), width, r);
	}
}
