package solvedex.formats.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleGroupFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ClassifiedLengthDef;
import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.ClassifiedVehTypeDef;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Writes traffic data in its text form, read back by RawTrafficDataFileTXTDecoder. The file is
 * UTF-8 text, one record a line, its fields separated by commas; the first field names the
 * record:
 * <pre>
 * GCF,1                       format and version, always first
 * FN,name                     the file's name, when written to a stream
 * FV,producer,source,...      F: how the file was made
 * FU,speed,length,long length,mass   the units of the values, e.g. FU,kph,meter,km,kg
 * FD,time  FE,text  FX,time,change,user,value
 * GK,key                      who made the file
 * SI,id,geotype  SR,start,end  SZ,time zone  SG,lat,lng,alt  SP,line|area,lat,lng,alt,...
 * SN,serial,...  SA,text  ST,text
 * SE,channel,name,value       equipment; the channel is empty for the station
 * SL,element type,element,field,text[,system]   labels; system only for othersystemid
 * SC,channel,to dir,to lane,to lane use,from dir,from lane,from lane use,lat,lng,alt,...
 * TD,duration  TC,name,highest,lowest  TS,name,bins,step km/h,first step km/h
 * TL,name,upper m,...  TF,field,decimals,...   what the tallies record
 * VV,field,...  VA,field,...  VG,field,...      what the vehicle records hold
 * T,channel,time,sub-period,TF values...,n,class counts...,n,speed counts...,n,length counts...
 * V,channel,time,VV values...[,n axles,VA values of each axle...]
 * E,channel,time,type,text
 * </pre>
 * Times are local times, yyyy-MM-ddTHH:mm:ss.SSS; a time of 0 is an empty field. Values of the TF,
 * VV and VA fields are in the file's units with each field's decimals; header numbers are metric.
 * Text escapes '%', ',' and line breaks as %25, %2C, %0D and %0A; null text is an empty field and
 * empty text a lone '%'. Header records come first and the body records T, V and E follow, each
 * kind in the order of the data.
 */
public class RawTrafficDataFileTXTEncoder implements RawTrafficDataFileDecoderCallback {

	/**
	 * Every file starts with the line "GCF,1".
	 */
	static final String FORMAT = "GCF";
	static final String VERSION = "1";
	/**
	 * escape turns this character into %2C, so a comma inside text never splits a field.
	 */
	static final char DELIM = ',';

	private final File file;
	/** where the lines go; opened when the file is written */
	protected PrintWriter pw;
	/**
	 * This is null until onHeader. Until then close writes nothing, and getHeader and the add
	 * methods fail on it.
	 */
	private RawTrafficData data;

	/**
	 * An encoder that receives data record by record and writes the file when closed, so the
	 * header may still change while the records arrive.
	 */
	public RawTrafficDataFileTXTEncoder(File file) throws Exception {
		// Nothing is opened here. The file is created, or truncated, only in close.
		this.file = file;
	}

	/**
	 * The caller owns this writer. write only flushes it, and close and the error check are left
	 * to the caller.
	 */
	private RawTrafficDataFileTXTEncoder(PrintWriter out) {
		this.file = null;
		this.pw = out;
	}

	/**
	 * @return a receiver that writes what it receives to the file when closed
	 */
	public static RawTrafficDataFileDecoderCallback newEncoder(File file) throws Exception {
		return new RawTrafficDataFileTXTEncoder(file);
	}

	@Override
	public boolean onHeader(RawTrafficDataHeader header) {
		// A second header starts over and drops every record received before it.
		data = new RawTrafficData(header);
		return true;
	}

	@Override
	public RawTrafficDataHeader getHeader() {
		return data.header;
	}

	@Override
	public boolean addTally(VehicleTallyRec tly) {
		data.addTally(tly);
		return true;
	}

	@Override
	public boolean addObservation(VehicleRec obs) {
		data.addObservation(obs);
		return true;
	}

	@Override
	public boolean addMonitoringEvent(MonitoringEventRec evt) {
		data.addMonitoringEvent(evt);
		return true;
	}

	/**
	 * Writes the file; nothing when no header was received.
	 */
	@Override
	public void close() throws Exception {
		if (data == null) {
			return;
		}
		// The file is opened only now, so the header can change until the very end.
		pw = open(file);
		try {
			write(null, data);
		} finally {
			// The writer is closed even when write throws. The error check comes after the close,
			// so a failure while flushing or closing is also caught.
			pw.close();
		}
		// PrintWriter never throws on a failed write. A failure only shows here, and it becomes an
		// IOException.
		checkError(pw, file);
	}

	// STATIC WRITERS

	public static void writeData(File target, RawTrafficData data) throws Exception {
		PrintWriter out = open(target);
		try {
			writeData(out, null, data);
		} finally {
			out.close();
		}
		checkError(out, target);
	}

	/**
	 * @param fileName the name the data goes under, written as the FN record; none when null
	 */
	public static void writeData(PrintWriter out, RawTrafficDataFilename fileName, RawTrafficData data) throws Exception {
		// The writer is flushed but neither closed nor checked for errors.
		new RawTrafficDataFileTXTEncoder(out).write(fileName, data);
	}

	/**
	 * Writes a file with the header only.
	 *
	 * @param fileName written as the FN record; none when null
	 */
	public static void writeHeader(File target, RawTrafficDataFilename fileName, RawTrafficDataHeader header) throws Exception {
		PrintWriter out = open(target);
		try {
			new RawTrafficDataFileTXTEncoder(out).writeHeader(fileName, header);
		} finally {
			out.close();
		}
		checkError(out, target);
	}

	/**
	 * Writes one line of the file.
	 */
	protected void println(String line) {
		// A bare '\n' rather than println gives the same line end on every platform.
		pw.print(line);
		pw.print('\n');
	}

	private void write(RawTrafficDataFilename fileName, RawTrafficData data) {
		writeHeader(fileName, data.header);
		// Body values are converted to the units written in the FU record.
		UnitsUsed units = data.header.F.FU;
		// All T records come first, then all V, then all E, each in the order of the data.
		for (VehicleTallyRec tally : data.tallies()) {
			writeTally(data.header, units, tally);
		}
		for (VehicleRec veh : data.observations()) {
			writeVehicle(data.header, units, veh);
		}
		for (MonitoringEventRec evt : data.monitoringevents()) {
			writeEvent(evt);
		}
		pw.flush();
	}

	private static PrintWriter open(File target) throws IOException {
		// getAbsoluteFile gives even a bare relative name a parent directory. If mkdirs fails, the
		// failure shows when the stream opens.
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8));
	}

	private static void checkError(PrintWriter out, File target) throws IOException {
		if (out.checkError()) {
			throw new IOException("Failed to write " + target);
		}
	}

	// HEADER

	private void writeHeader(RawTrafficDataFilename fileName, RawTrafficDataHeader h) {
		Line line = new Line();
		line.start(FORMAT).add(VERSION).end();
		if (fileName != null) {
			line.start("FN").text(fileName.toString()).end();
		}
		// F
		if (h.F.FV.producerVersion != null || !h.F.FV.sourceFilenames.isEmpty()) {
			line.start("FV").text(h.F.FV.producerVersion);
			for (String source : h.F.FV.sourceFilenames) {
				line.text(source);
			}
			line.end();
		}
		UnitsUsed fu = h.F.FU;
		// FU is always written, because every unit-dependent body value relies on it.
		line.start("FU").add(fu.getSpeed().name()).add(fu.getLengthShort().name()).add(fu.getLengthLong().name())
				.add(fu.getMass().name()).end();
		if (h.F.FD != 0) {
			line.start("FD").time(h.F.FD).end();
		}
		if (h.F.FE != null) {
			line.start("FE").text(h.F.FE).end();
		}
		for (RawTrafficDataHeader.ChangeLog.Change c : h.F.FX.getChanges()) {
			line.start("FX").time(c.time).text(c.change).text(c.user).text(c.value).end();
		}
		if (h.GK.getEncoded() != null) {
			line.start("GK").text(h.GK.getEncoded()).end();
		}
		writeStation(line, h.S);
		// T
		line.start("TD").add(h.T.TD.name()).end();
		ClassifiedVehTypeDef tc = h.T.TC;
		// TC is skipped when it holds only the defaults: no name, highest -1 and lowest 0.
		if (tc.getName() != null || tc.HighestClassID != -1 || tc.LowestClassID != 0) {
			line.start("TC").text(tc.getName()).add(tc.HighestClassID).add(tc.LowestClassID).end();
		}
		ClassifiedSpeedDef ts = h.T.TS;
		if (ts.getName() != null || ts.isRecording()) {
			line.start("TS").text(ts.getName()).add(ts.numberOfBins).add(ts.getOtherBinStepKph())
					.add(ts.getFirstBinStepKph()).end();
		}
		ClassifiedLengthDef tl = h.T.TL;
		if (tl.getName() != null || tl.isRecording()) {
			line.start("TL").text(tl.getName());
			for (double upper : tl.getBinUppers()) {
				line.add(upper);
			}
			line.end();
		}
		if (h.T.TF.size() > 0) {
			line.start("TF");
			for (TallyCountField f : h.T.TF) {
				line.text(f.getId()).add(f.getDecimals());
			}
			line.end();
		}
		// V
		if (h.VV.isRecording()) {
			line.start("VV");
			for (VehicleFieldsEnum f : h.VV) {
				line.add(f.name());
			}
			line.end();
		}
		if (h.VA.isRecording()) {
			line.start("VA");
			for (AxleFieldsEnum f : h.VA) {
				line.add(f.name());
			}
			line.end();
		}
		if (h.VG.isRecording()) {
			line.start("VG");
			for (AxleGroupFieldsEnum f : h.VG) {
				line.add(f.name());
			}
			line.end();
		}
	}

	private void writeStation(Line line, RawTrafficDataStation s) {
		if (s.SI.isSet()) {
			line.start("SI").text(s.SI.getValue()).add(s.SI.geoType.name()).end();
		}
		// An unset time becomes an empty field, so "SR,,end" keeps the end time in its place.
		if (s.SR.hasStartTime() || s.SR.hasEndTime()) {
			line.start("SR").time(s.SR.getStartTime()).time(s.SR.getEndTime()).end();
		}
		if (s.SZ != null) {
			line.start("SZ").text(s.SZ).end();
		}
		LatLongCoordinate sg = s.SG.point;
		// The point is written when it is set, or when it is unset but has a nonzero altitude.
		if (sg.isSet() || sg.altitude != 0) {
			line.start("SG").add(sg.latitude).add(sg.longitude).add(sg.altitude).end();
		}
		if (s.SP.isSet()) {
			line.start("SP").add(s.SP.isLine() ? "line" : "area");
			points(line, s.SP.getPoints());
			line.end();
		}
		if (!s.SN.isEmpty()) {
			line.start("SN");
			for (String sn : s.SN) {
				line.text(sn);
			}
			line.end();
		}
		if (s.SA != null) {
			line.start("SA").text(s.SA).end();
		}
		if (s.ST != null) {
			line.start("ST").text(s.ST).end();
		}
		for (Map.Entry<String, String> e : s.SE.getStationRecs().entrySet()) {
			// The empty channel field marks the station's own equipment. Channel equipment follows
			// with its channel IDs.
			line.start("SE").add("").text(e.getKey()).text(e.getValue()).end();
		}
		for (Map.Entry<Integer, Map<String, String>> ch : s.SE.getChannelRecs().entrySet()) {
			for (Map.Entry<String, String> e : ch.getValue().entrySet()) {
				line.start("SE").add(ch.getKey()).text(e.getKey()).text(e.getValue()).end();
			}
		}
		for (StationLabels.StationLabelRec r : s.SL) {
			line.start("SL").add(r.elementType.name()).add(r.ElementID).add(r.field.name()).text(r.getText().getText());
			// The system name field exists only for othersystemid labels.
			if (r.getText() instanceof StationLabels.OtherSystemIDLabelTextValue) {
				line.text(((StationLabels.OtherSystemIDLabelTextValue) r.getText()).getSystemName());
			}
			line.end();
		}
		for (ChannelData cd : s.getAllChannels()) {
			line.start("SC").add(cd.getChannelID());
			// The "to" end is written before the "from" end, three fields each, followed by the
			// geometry as lat, lng, alt triples.
			end(line, cd.to1);
			end(line, cd.from);
			points(line, cd.getGeometry().getPoints());
			line.end();
		}
	}

	private static void end(Line line, ChannelData.ChannelEnd end) {
		line.add(end.getDir().getCode()).add(end.lane.getCode()).add(end.laneType.name());
	}

	private static void points(Line line, List<LatLongCoordinate> points) {
		for (LatLongCoordinate p : points) {
			line.add(p.latitude).add(p.longitude).add(p.altitude);
		}
	}

	// BODY

	private void writeTally(RawTrafficDataHeader h, UnitsUsed units, VehicleTallyRec tally) {
		Line line = new Line();
		line.start("T").add(tally.channelID).time(tally.getTime()).add(tally.getHourlySubPeriod());
		// Values follow the order of the TF fields in the header.
		for (TallyCountField f : h.T.TF) {
			Number n = f.get(tally, units);
			// A missing value is an empty field, so the fields after it keep their positions.
			line.add(n == null ? "" : RawFmtUtils.formatDecimals(n.doubleValue(), f.getDecimals()));
		}
		// Each count list is preceded by its length, so the next list can be found. For example,
		// counts 5, 0 and 2 are written as 3,5,0,2.
		line.add(tally.countsVehType.length);
		for (int i = 0; i < tally.countsVehType.length; i++) {
			// Class counts are doubles. 5.0 is written as "5" and 2.5 as "2.5".
			line.add(tally.countsVehType.getDouble(i));
		}
		line.add(tally.countsSpeed.length);
		for (int c : tally.countsSpeed) {
			line.add(c);
		}
		line.add(tally.countsLength.length);
		for (int c : tally.countsLength) {
			line.add(c);
		}
		line.end();
	}

	private void writeVehicle(RawTrafficDataHeader h, UnitsUsed units, VehicleRec veh) {
		Line line = new Line();
		line.start("V").add(veh.channelID).time(veh.getTime());
		for (VehicleFieldsEnum f : h.VV) {
			String text = f.getText(veh, units);
			// Empty text is written as an empty field rather than "%", so an empty value and a
			// missing one read back alike.
			line.text(text == null || text.isEmpty() ? null : text);
		}
		// The axle count and the axle values appear only when VA is recorded. Two axles with three
		// VA fields give 1 + 6 fields.
		if (h.VA.isRecording()) {
			line.add(veh.axles.size());
			for (AxleRec axle : veh.axles) {
				for (AxleFieldsEnum f : h.VA) {
					line.add(f.getText(axle, units));
				}
			}
		}
		line.end();
	}

	private void writeEvent(MonitoringEventRec evt) {
		new Line().start("E").add(evt.channelID).time(evt.getTime()).text(evt.getEventTypeID()).text(evt.text).end();
	}

	// FIELDS

	/**
	 * A whole number without decimals, e.g. "3"; any other number in full, so it reads back the
	 * same.
	 */
	static String formatNumber(double value) {
		// Below 1e15 an integral double converts to a long exactly. 3.0 gives "3", 1e15 gives
		// "1.0E15", -0.0 gives "0", and NaN and Infinity fall through to Double.toString.
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	/**
	 * Null gives an empty field and empty text gives "%", so unescape can tell them apart. Only
	 * '%', ',', '\r' and '\n' are encoded.
	 */
	static String escape(String value) {
		if (value == null) {
			return "";
		}
		if (value.isEmpty()) {
			return "%";
		}
		StringBuilder result = null;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String code = null;
			switch (c) {
			case '%':
				code = "%25";
				break;
			case DELIM:
				code = "%2C";
				break;
			case '\r':
				code = "%0D";
				break;
			case '\n':
				code = "%0A";
				break;
			default:
				break;
			}
			// The builder is made only at the first character that needs a code. Text without any
			// such character is returned unchanged. For example, "a,b%" gives "a%2Cb%25".
			if (code != null && result == null) {
				result = new StringBuilder(value.substring(0, i));
			}
			if (result != null) {
				if (code != null) {
					result.append(code);
				} else {
					result.append(c);
				}
			}
		}
		return result == null ? value : result.toString();
	}

	/**
	 * This reverses escape: an empty field gives null and a lone "%" gives "". The value must not
	 * be null.
	 */
	static String unescape(String value) {
		if (value.isEmpty()) {
			return null;
		}
		if (value.equals("%")) {
			return "";
		}
		if (value.indexOf('%') < 0) {
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A '%' needs two more characters after it and is kept as it is otherwise. Characters
			// after it that are not hex digits throw NumberFormatException.
			if (c == '%' && i + 2 < value.length()) {
				result.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Builds one record line.
	 */
	private class Line {
		private final StringBuilder sb = new StringBuilder();

		/**
		 * Clearing the builder lets one Line serve every record of the header.
		 */
		Line start(String recordID) {
			sb.setLength(0);
			sb.append(recordID);
			return this;
		}

		/**
		 * The value is written raw. Text must go through text() so that its commas are escaped.
		 */
		Line add(String value) {
			sb.append(DELIM).append(value);
			return this;
		}

		Line add(int value) {
			return add(Integer.toString(value));
		}

		Line add(double value) {
			return add(formatNumber(value));
		}

		Line text(String value) {
			return add(escape(value));
		}

		Line time(long value) {
			// A time of 0 is written as an empty field.
			return add(value == 0 ? "" : RawFmtUtils.ISO8601_MSECS_format(value));
		}

		void end() {
			println(sb.toString());
		}
	}
}
