/*
 * Parses the line-based text traffic data format. The first line must name the format and the one
 * supported version. Header records, whose codes are not one character long, fill a
 * RawTrafficDataHeader; the first one-character code ends the header, hands it to the receiver and
 * begins the body records (T tallies, V vehicles, E events). Loading into a RawTrafficData,
 * decoding to a callback and the static file and string helpers all run through the private
 * three-argument decode. Options decide whether the body is read and whether unknown codes fail,
 * and every parse error is reported with its line number.
 */
package solvedex.formats.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleGroupFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.ChannelLaneUsageType;
import solvedex.traffic.formats.GCTrafficFormatException;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.MonitoringEventType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Reads traffic data written by RawTrafficDataFileTXTEncoder (see there for the records).
 */
public class RawTrafficDataFileTXTDecoder {

	/**
	 * What a decoder reads.
	 */
	public static class Options {
		/**
		 * When false, decoding returns right after the header reaches the receiver, before any
		 * body record is parsed.
		 */
		private boolean addBody = true;
		/** true to reject records of unknown kinds, false to skip them */
		private boolean strict = false;

		/**
		 * @param value false to read the header only, true (the default) to read the tallies,
		 *            vehicles and events too
		 */
		public void setAddBody(boolean value) {
			addBody = value;
		}
	}

	/**
	 * Options are read while parsing, so they must be set before load or decode is called.
	 */
	public final Options options = new Options();

	/**
	 * Reads a file into the data: its header into the data's header, and its records added to the
	 * data's.
	 */
	public void load(File source, RawTrafficData target) throws Exception {
		// The file is read as UTF-8 whatever the platform default, and the reader is closed even
		// when parsing throws.
		Reader in = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8);
		try {
			load(in, target);
		} finally {
			in.close();
		}
	}

	private void load(Reader source, final RawTrafficData target) throws Exception {
		// The header is parsed straight into target.header, so onHeader has nothing to store and
		// only says go on; each record goes to the data's own add methods, whose false result ends
		// the read.
		decode(source, target.header, new RawTrafficDataFileDecoderCallback() {
			@Override
			public boolean onHeader(RawTrafficDataHeader header) {
				return true;
			}

			@Override
			public RawTrafficDataHeader getHeader() {
				return target.header;
			}

			@Override
			public boolean addTally(VehicleTallyRec tly) {
				return target.addTally(tly);
			}

			@Override
			public boolean addObservation(VehicleRec obs) {
				return target.addObservation(obs);
			}

			@Override
			public boolean addMonitoringEvent(MonitoringEventRec evt) {
				return target.addMonitoringEvent(evt);
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * Reads the header into a new header, which goes to the receiver, then hands each record to
	 * the receiver until it returns false. The receiver is not closed.
	 */
	void decode(Reader source, RawTrafficDataFileDecoderCallback target) throws Exception {
		// A fresh header keeps each decode separate; the async decoder calls this from its reading
		// thread.
		decode(source, new RawTrafficDataHeader(), target);
	}

	public static RawTrafficData loadFromFile(File source, boolean addBody) throws Exception {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(addBody);
		RawTrafficData result = new RawTrafficData();
		decoder.load(source, result);
		return result;
	}

	/**
	 * @param strict true to reject records of unknown kinds, false to skip them
	 */
	public static RawTrafficData loadFromString(String source, boolean addBody, boolean strict) throws Exception {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(addBody);
		// strict has no setter, so only code in this class, such as this helper, can turn it on.
		decoder.options.strict = strict;
		RawTrafficData result = new RawTrafficData();
		decoder.load(new StringReader(source), result);
		return result;
	}

	private void decode(Reader source, RawTrafficDataHeader header, RawTrafficDataFileDecoderCallback target) throws Exception {
		BufferedReader in = new BufferedReader(source);
		String line = in.readLine();
		int lineNumber = 1;
		// A missing first line, or one that does not start with FORMAT followed by DELIM, means
		// the input is not this format at all.
		if (line == null || !line.startsWith(RawTrafficDataFileTXTEncoder.FORMAT + RawTrafficDataFileTXTEncoder.DELIM)) {
			throw new GCTrafficFormatException("Not a traffic data file");
		}
		String version = RawFmtUtils.split(line, RawTrafficDataFileTXTEncoder.DELIM)[1];
		// The version must equal VERSION exactly; no other version is accepted.
		if (!RawTrafficDataFileTXTEncoder.VERSION.equals(version)) {
			throw new GCTrafficFormatException("Unsupported traffic data file version " + version);
		}
		boolean inHeader = true;
		while ((line = in.readLine()) != null) {
			// Counted before blank lines are skipped, so the numbers in error messages match the
			// file's lines.
			lineNumber++;
			if (line.isEmpty()) {
				continue;
			}
			String[] f = RawFmtUtils.split(line, RawTrafficDataFileTXTEncoder.DELIM);
			try {
				if (inHeader) {
					// A code of exactly one character marks the first body record, whether or not
					// it is a known kind.
					if (f[0].length() != 1) {
						readHeaderRecord(f, header);
						continue;
					}
					inHeader = false;
					// The header is complete here, so the receiver sees it before any body record;
					// if it declines, or only the header is wanted, the rest of the input is not
					// read.
					if (!target.onHeader(header) || !options.addBody) {
						return;
					}
				}
				// The line that ended the header falls through to here too, so it is read as the
				// first body record rather than lost.
				if (!readBodyRecord(f, header, target)) {
					return;
				}
			} catch (GCTrafficFormatException ex) {
				throw new GCTrafficFormatException("Line " + lineNumber + ": " + ex.getMessage());
			} catch (RuntimeException ex) {
				// Runtime failures, such as a missing field, a bad number or an unknown enum name,
				// become format errors with the line number and keep the original as their cause.
				GCTrafficFormatException e = new GCTrafficFormatException("Line " + lineNumber + ": " + ex);
				e.initCause(ex);
				throw e;
			}
		}
		// A file with no body records never left the header, so the receiver still gets the header
		// here; its answer no longer matters.
		if (inHeader) {
			target.onHeader(header);
		}
	}

	// HEADER

	private void readHeaderRecord(String[] f, RawTrafficDataHeader h) throws GCTrafficFormatException {
		// Every station record fills the header's single station.
		RawTrafficDataStation s = h.S;
		switch (f[0]) {
		case "FN":
			// the file's name is not part of the data
			break;
		case "FV":
			h.F.FV.producerVersion = text(f, 1);
			// Each field after the producer version names one source.
			for (int i = 2; i < f.length; i++) {
				h.F.FV.addSource(text(f, i));
			}
			break;
		case "FU":
			setUnits(h.F.FU, f);
			break;
		case "FD":
			h.F.FD = time(f, 1);
			break;
		case "FE":
			h.F.FE = text(f, 1);
			break;
		case "FX":
			h.F.FX.addChange(time(f, 1), text(f, 2), text(f, 3), text(f, 4));
			break;
		case "GK":
			h.GK.setEncoded(text(f, 1));
			break;
		case "SI":
			s.SI.set(text(f, 1));
			s.SI.geoType = GeoType.valueOf(f[2]);
			break;
		case "SR":
			s.SR.set(time(f, 1), time(f, 2));
			break;
		case "SZ":
			s.SZ = text(f, 1);
			break;
		case "SG":
			// Latitude, longitude and altitude are all required; a missing one throws and is
			// reported with its line.
			s.SG.point.latitude = Double.parseDouble(f[1]);
			s.SG.point.longitude = Double.parseDouble(f[2]);
			s.SG.point.altitude = Double.parseDouble(f[3]);
			break;
		case "SP":
			List<LatLongCoordinate> shape = points(f, 2);
			// Field 1 holds the shape kind: "line" gives true and any other text false; the points
			// follow from field 2.
			s.SP.setFrom("line".equals(f[1]), shape.toArray(new LatLongCoordinate[shape.size()]));
			break;
		case "SN":
			for (int i = 1; i < f.length; i++) {
				s.SN.add(text(f, i));
			}
			break;
		case "SA":
			s.SA = text(f, 1);
			break;
		case "ST":
			s.ST = text(f, 1);
			break;
		case "SE":
			// An empty channel field means the entry belongs to the whole station; otherwise the
			// field is the channel number.
			if (f[1].isEmpty()) {
				s.SE.addStationRecXX(text(f, 2), text(f, 3));
			} else {
				s.SE.addChannelRecXX(text(f, 2), Integer.parseInt(f[1]), text(f, 3));
			}
			break;
		case "SL":
			readLabel(f, s.SL);
			break;
		case "SC":
			// The channel number is in field 1, the to-end in fields 2 to 4 and the from-end in 5
			// to 7 (direction, lane code, lane usage), then the geometry points from field 8.
			ChannelData cd = s.addChannel(Integer.parseInt(f[1]));
			readEnd(f, 2, cd.to1);
			readEnd(f, 5, cd.from);
			for (LatLongCoordinate p : points(f, 8)) {
				cd.getGeometry().addPoint(p);
			}
			break;
		case "TD":
			h.T.TD = TallyDurationEnum.valueOf(f[1]);
			break;
		case "TC":
			h.T.TC.setAll(text(f, 1), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
			break;
		case "TS":
			h.T.TS.setFrom(text(f, 1), Integer.parseInt(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]));
			break;
		case "TL":
			// Every field after the name in field 1 is an upper bound; a record of five fields
			// gives three bounds, from fields 2 to 4.
			double[] uppers = new double[f.length - 2];
			for (int i = 0; i < uppers.length; i++) {
				uppers[i] = Double.parseDouble(f[i + 2]);
			}
			h.T.TL.setFrom(text(f, 1), uppers);
			break;
		case "TF":
			// Fields come in pairs of id and number: a known id is added as its namespace field
			// and its number is unused, while an unknown id is added with its number. A trailing
			// unpaired field is skipped by the i + 1 < f.length test.
			for (int i = 1; i + 1 < f.length; i += 2) {
				String id = text(f, i);
				TallyCountField field = TrafficMonitoringTallyFieldNamespace.fromID(id);
				if (field != null) {
					h.T.TF.addField(field);
				} else {
					h.T.TF.addField(id, Integer.parseInt(f[i + 1]));
				}
			}
			break;
		case "VV":
			// V records are read by iterating h.VV, so these fields decide which columns every
			// later V record holds; VA does the same for axle columns.
			for (int i = 1; i < f.length; i++) {
				h.VV.addField(VehicleFieldsEnum.valueOf(f[i]));
			}
			break;
		case "VA":
			for (int i = 1; i < f.length; i++) {
				h.VA.addField(AxleFieldsEnum.valueOf(f[i]));
			}
			break;
		case "VG":
			for (int i = 1; i < f.length; i++) {
				h.VG.addField(AxleGroupFieldsEnum.valueOf(f[i]));
			}
			break;
		default:
			// Without strict, an unknown header code is ignored and reading goes on.
			if (options.strict) {
				throw new GCTrafficFormatException("Unknown header record " + f[0]);
			}
		}
	}

	/**
	 * UnitsUsed holds one system of units with its own speed unit, so the system is taken from the
	 * short length unit and the speed unit is set on its own.
	 */
	private static void setUnits(UnitsUsed target, String[] f) {
		// Field 1 is the speed unit and field 2 the short length unit; each system whose default
		// short length unit matches is applied, and the speed is set afterwards so the system's
		// own speed unit does not replace the one in the file.
		EnumShortLengthUnit lengthShort = EnumShortLengthUnit.valueOf(f[2]);
		for (UnitsUsed.SystemOfUnits system : UnitsUsed.SystemOfUnits.values()) {
			if (system.createDefault().getLengthShort() == lengthShort) {
				system.set(target);
			}
		}
		target.setSpeed(EnumSpeedUnit.valueOf(f[1]));
	}

	private static void readLabel(String[] f, StationLabels target) {
		StationLabels.ElementType type = StationLabels.ElementType.valueOf(f[1]);
		int elementID = Integer.parseInt(f[2]);
		StationLabelElementField field = StationLabelElementField.valueOf(f[3]);
		String value = text(f, 4);
		// An othersystemid label with a sixth field names the other system and is stored per
		// channel or per station by element type; without that field it is stored like any other
		// label.
		if (field == StationLabelElementField.othersystemid && f.length > 5) {
			if (type == StationLabels.ElementType.channel) {
				target.addOtherSystemChannelLabel(text(f, 5), elementID, value);
			} else {
				target.addOtherSystemStationLabel(text(f, 5), value);
			}
		} else {
			target.add(type, elementID, field, value);
		}
	}

	private static void readEnd(String[] f, int index, ChannelData.ChannelEnd target) {
		target.setDir(Integer.parseInt(f[index]));
		target.lane = ChannelLaneData.fromCode(Integer.parseInt(f[index + 1]));
		target.laneType = ChannelLaneUsageType.valueOf(f[index + 2]);
	}

	private static List<LatLongCoordinate> points(String[] f, int index) {
		List<LatLongCoordinate> result = new ArrayList<LatLongCoordinate>();
		// Coordinates come in triples of latitude, longitude and altitude, and leftover fields
		// that make no full triple are ignored; e.g. from index 8 in a record of 14 fields, i
		// takes 8 and 11, giving two points.
		for (int i = index; i + 2 < f.length; i += 3) {
			LatLongCoordinate p = new LatLongCoordinate(Double.parseDouble(f[i]), Double.parseDouble(f[i + 1]));
			p.altitude = Double.parseDouble(f[i + 2]);
			result.add(p);
		}
		return result;
	}

	// BODY

	/**
	 * @return false when the receiver wants no more records
	 */
	private boolean readBodyRecord(String[] f, RawTrafficDataHeader h, RawTrafficDataFileDecoderCallback target) throws Exception {
		// Values are converted with the units set by the FU header record.
		UnitsUsed units = h.F.FU;
		switch (f[0]) {
		case "T": {
			// Field 1 and field 3 are the two numbers passed to create and field 2 is the time,
			// followed by one column per TF field in header order; an empty column leaves that
			// count unset.
			VehicleTallyRec tally = h.T.create(Integer.parseInt(f[1]), Integer.parseInt(f[3]), time(f, 2));
			int i = 4;
			for (TallyCountField field : h.T.TF) {
				if (!f[i].isEmpty()) {
					field.set(Double.parseDouble(f[i]), units, tally);
				}
				i++;
			}
			// After the TF columns come three counted lists, each a count n followed by n values:
			// vehicle-type counts, speed bins and length bins; e.g. "2, 5, 7" gives two
			// vehicle-type counts, 5 and 7.
			int n = Integer.parseInt(f[i++]);
			for (int c = 0; c < n; c++) {
				tally.countsVehType.set(c, Double.parseDouble(f[i++]));
			}
			n = Integer.parseInt(f[i++]);
			tally.countsSpeed = new int[n];
			for (int c = 0; c < n; c++) {
				tally.countsSpeed[c] = Integer.parseInt(f[i++]);
			}
			n = Integer.parseInt(f[i++]);
			tally.countsLength = new int[n];
			for (int c = 0; c < n; c++) {
				tally.countsLength[c] = Integer.parseInt(f[i++]);
			}
			return target.addTally(tally);
		}
		case "V": {
			// Field 1 and the time in field 2 go to create, then one column per VV field, in the
			// order h.VV gives them.
			VehicleRec veh = h.VV.create(Integer.parseInt(f[1]), time(f, 2));
			int i = 3;
			for (VehicleFieldsEnum field : h.VV) {
				field.set(text(f, i++), units, veh);
			}
			if (h.VA.isRecording()) {
				// When axles are recorded, an axle count follows the VV columns, then the VA
				// columns for each axle in turn.
				int n = Integer.parseInt(f[i++]);
				int naxles = veh.naxles;
				for (int a = 0; a < n; a++) {
					AxleRec axle = veh.addAxle();
					for (AxleFieldsEnum field : h.VA) {
						field.set(f[i++], units, axle);
					}
				}
				if (n == 0) {
					veh.naxles = naxles;
				}
			}
			return target.addObservation(veh);
		}
		case "E": {
			MonitoringEventRec evt = MonitoringEventRec.createNoTZ(time(f, 2));
			evt.channelID = Integer.parseInt(f[1]);
			String type = text(f, 3);
			MonitoringEventType wellKnown = null;
			// The type text is compared with each well-known event id; text with no match is kept
			// as a user-defined type.
			for (MonitoringEventType t : MonitoringEventType.values()) {
				if (t.getId().equals(type)) {
					wellKnown = t;
				}
			}
			if (wellKnown != null) {
				evt.setEventType(wellKnown);
			} else {
				evt.setEventTypeUserDefined(type);
			}
			evt.text = text(f, 4);
			return target.addMonitoringEvent(evt);
		}
		default:
			if (options.strict) {
				throw new GCTrafficFormatException("Unknown record " + f[0]);
			}
			// In lenient mode the line is skipped and reading goes on.
			return true;
		}
	}

	// FIELDS

	private static String text(String[] f, int index) {
		// A field past the end of the record reads as null instead of throwing; present fields are
		// unescaped.
		return index < f.length ? RawTrafficDataFileTXTEncoder.unescape(f[index]) : null;
	}

	private static long time(String[] f, int index) {
		// A missing or empty time field gives 0 instead of failing; other values are parsed by
		// RawFmtUtils.
		return (index < f.length && !f[index].isEmpty()) ? RawFmtUtils.parseUniversalDateTime23(f[index]) : 0L;
	}
}
