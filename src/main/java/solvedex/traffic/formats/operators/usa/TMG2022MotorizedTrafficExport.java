package solvedex.traffic.formats.operators.usa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import solvedex.formats.units.EnumMassUnit;
import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.RawTrafficDataOperator;

/**
 * Writes traffic data as one file of Traffic Monitoring Guide 2022 records: one record a line,
 * each field followed by '|', in US customary units. Count records have one record per channel and
 * tally period (15 minutes or an hour), starting with the record type, state, station, direction
 * of travel, lane, year, month, day, hour, minute and the length of the period in minutes:
 * <ul>
 * <li>VOL ("3"): ..., volume, restriction code</li>
 * <li>CLA ("C"): ..., restriction code, volume, the counts of classes 1 to the highest class</li>
 * <li>SPD ("D"): ..., restriction code, volume, the count of each speed bin</li>
 * </ul>
 * Vehicle records have one record per vehicle, starting with the record type, state, station,
 * direction, lane, year, month, day, hour, minute and second:
 * <ul>
 * <li>WGT ("W", vehicles with axles): ..., class, speed (mph), gross weight (lb), axles, then
 * each axle's weight (lb) and the spacing to the next axle (ft, one decimal)</li>
 * <li>PVR ("I"): ..., hundredths of the second, class, speed (mph, one decimal), length (ft, one
 * decimal), axles, gross weight (lb)</li>
 * </ul>
 */
public class TMG2022MotorizedTrafficExport implements RawTrafficDataOperator {

	/**
	 * Every field, the last one too, is followed by this, so each record line ends in '|'.
	 */
	private static final char DELIM = '|';

	public static class TMG2022ExportOptions extends TMGExportOptions {
		public TMG2022MotorizedOutputType outputType = TMG2022MotorizedOutputType.VOL;
	}

	public final TMG2022ExportOptions options = new TMG2022ExportOptions();
	private File outputFile;

	@Override
	public void operate(RawTrafficData data) throws IOException {
		outputFile = options.getOutputFile(data, options.outputType.getExtension());
		File parent = outputFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// PrintWriter does not throw on write errors; checkError after close reports them.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.US_ASCII));
		try {
			if (options.outputType.isIVR()) {
				writeVehicles(data, out);
			} else {
				writeCounts(data, out);
			}
		} finally {
			out.close();
		}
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

	private void writeCounts(RawTrafficData data, PrintWriter out) {
		TMG2022MotorizedOutputType type = options.outputType;
		// CLA without vehicle classification, or SPD without speed bins, writes an empty file.
		if ((type == TMG2022MotorizedOutputType.CLA && !data.header.T.TC.isRecording())
				|| (type == TMG2022MotorizedOutputType.SPD && !data.header.T.TS.isRecording())) {
			return;
		}
		char restriction = TMG2016CountRestrictionCodes.ok.get2013Value();
		// false keeps each 15-minute period as its own record, dated at its own start, instead of
		// adding it into the hour.
		for (TMGExportOptions.PeriodCounts pc : TMGExportOptions.periods(data, false)) {
			StringBuilder r = new StringBuilder(200);
			start(type == TMG2022MotorizedOutputType.VOL ? '3' : type == TMG2022MotorizedOutputType.CLA ? 'C' : 'D', data,
					pc.channelID, pc.time, r);
			// The header's tally length: the same for every record of the file.
			field(data.header.T.TD.minutes, r);
			switch (type) {
			case VOL:
				field(pc.total(), r);
				field(restriction, r);
				break;
			case CLA:
				field(restriction, r);
				field(pc.total(), r);
				// All classes up to the header's highest are written; there is no option to limit
				// them.
				for (int c = 1; c <= data.header.T.TC.HighestClassID; c++) {
					field(pc.classCount(c), r);
				}
				break;
			default:
				field(restriction, r);
				field(pc.total(), r);
				for (int b = 0; b < data.header.T.TS.numberOfBins; b++) {
					// Missing bins of a tally are written as 0; bins beyond the header's count are
					// dropped.
					field(b < pc.speeds.size() ? pc.speeds.get(b) : 0, r);
				}
				break;
			}
			out.print(r);
			out.print('\n');
		}
	}

	private void writeVehicles(RawTrafficData data, PrintWriter out) {
		boolean weight = options.outputType == TMG2022MotorizedOutputType.WGT;
		for (VehicleRec v : data.observations()) {
			if (weight && v.axles.isEmpty()) {
				continue;
			}
			StringBuilder r = new StringBuilder(200);
			start(weight ? 'W' : 'I', data, v.channelID, v.getTime(), r);
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(v.getTime());
			// Vehicle records add the second to the shared start fields. PVR also adds hundredths:
			// 456 ms gives 45, because integer division truncates.
			field(gc.get(Calendar.SECOND), r);
			if (!weight) {
				field(gc.get(Calendar.MILLISECOND) / 10, r);
			}
			field(v.getTCValue(), r);
			if (weight) {
				field(Math.round(EnumSpeedUnit.mph.toNative(v.speedKph)), r);
				field(Math.round(EnumMassUnit.lb.toNative(TMGExportOptions.grossKg(v))), r);
				field(v.axles.size(), r);
				for (int i = 0; i < v.axles.size(); i++) {
					field(Math.round(EnumMassUnit.lb.toNative(v.axles.get(i).amassKg)), r);
					// An axle's spacing is stored on the axle behind it, so the spacing after axle
					// i comes from axle i + 1. The last axle has none: 3 axles give 3 weights and
					// 2 spacings.
					if (i + 1 < v.axles.size()) {
						field(RawFmtUtils.formatDecimals(EnumShortLengthUnit.foot.toNative(v.axles.get(i + 1).aspaceMeters), 1), r);
					}
				}
			} else {
				field(RawFmtUtils.formatDecimals(EnumSpeedUnit.mph.toNative(v.speedKph), 1), r);
				field(RawFmtUtils.formatDecimals(EnumShortLengthUnit.foot.toNative(v.lengthMeters), 1), r);
				field(v.naxles(), r);
				field(Math.round(EnumMassUnit.lb.toNative(TMGExportOptions.grossKg(v))), r);
			}
			out.print(r);
			out.print('\n');
		}
	}

	/**
	 * The record type, state, station, direction, lane, year, month, day, hour and minute.
	 */
	private void start(char recordType, RawTrafficData data, int channelID, long time, StringBuilder r) {
		field(String.valueOf(recordType), r);
		// Only the state code is zero-padded (6 gives "06"); the other numbers are written without
		// padding.
		StringBuilder state = new StringBuilder();
		TMGExportOptions.pad(options.getStateCode(data), 2, state);
		field(state.toString(), r);
		field(options.getStationID(data), r);
		ChannelData cd = data.header.getChannel(channelID);
		field(TMGExportOptions.direction(cd), r);
		field(TMGExportOptions.lane(cd), r);
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(time);
		field(gc.get(Calendar.YEAR), r);
		field(gc.get(Calendar.MONTH) + 1, r);
		field(gc.get(Calendar.DAY_OF_MONTH), r);
		field(gc.get(Calendar.HOUR_OF_DAY), r);
		field(gc.get(Calendar.MINUTE), r);
	}

	private static void field(String value, StringBuilder r) {
		r.append(value).append(DELIM);
	}

	private static void field(long value, StringBuilder r) {
		field(Long.toString(value), r);
	}

	private static void field(char value, StringBuilder r) {
		field(String.valueOf(value), r);
	}
}
