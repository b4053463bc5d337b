/*
 * Decodes an RTMS statistics text file and forwards hourly tallies, plus per-vehicle records when
 * the V switch is on. load reads a three-line header and then groups the rest of the file into
 * messages. A line exactly as long as the date pattern is a timestamp that opens a message, and
 * readStatMessage feeds each following line to strToField until the next timestamp, which it hands
 * back to start the next message. Rows are recognised by labels at fixed columns, and their zone
 * values are read as space-separated tokens through a one-element cursor array that nextStr
 * advances.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * raw -> wimnet. 
 */
public class RTMSStatReader extends TrafficFileDecoder {

	/**
	 * Column where the first zone value of a summary row begins.
	 */
	private int firstColWidth = 31;
	private boolean forwardVehicles = false;

	private final String dateFormat = "dd MM yyyy HH:mm:ss";
	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat(dateFormat);

	public RTMSStatReader() {
		// Registers the format's metadata, the V switch for loading per-vehicle records, and the
		// hour-shift switch whose value load turns into RTMSFile's time offset.
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "rtms_stat";
		super.getInfo().description = "RTMS Stat file";
		super.getInfo().setVendor(EquipmentVendor.ISS);
		super.getInfo().device = "Remote Traffic Microwave Sensor";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 8);

		DecoderConfigurationSwitch v = DecoderConfigurationSwitch.createAsBoolean("V", false);
		v.heading = "Load per-vehicle records";
		v.description = "This controls whether to load any pv records in the file";
		super.getInfo().addDecoderSwitch(v);

		super.addKludgeHourSwitch();
	}

	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		forwardVehicles = data.getSimpleBooleanSwitch('V', forwardVehicles);
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		// Only the header is read, so a station can be built without parsing any messages.
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			RTMSStatFileHeader header = readHeader(br);
			TrafficMonitoringStation result = new TrafficMonitoringStation(header.numberOfZones);
			result.setClientID(header.stationId);
			result.setVehicleClassifier("euro6");
			return result;
		} finally {
			br.close();
		}
	}

	@Override
	public void doProduce(String address) throws Exception {
		RTMSFile rtmsFile = load(new File(address));
		List<HourlyTallyRecord> tallies = rtmsFile.toTallies();
		// Tallies are bound to locations through the location IDs that load assigned per channel.
		super.goForward(tallies, LocationBindingMethod.LocID);
		if (forwardVehicles) {
			VehicleList vl = rtmsFile.toVehicles();
			super.goForward(vl);
		}
	}

	/**
	 * @return the parsed file contents.
	 */
	public RTMSFile load(File f) throws Exception {
		// E.g. a switch value of 1 gives an offset of one hour in milliseconds, which is
		// subtracted from every message and vehicle time.
		RTMSFile result = new RTMSFile(super.getKludgeHourSwitch() * TimeUtils.MSEC_IN_HOUR);
		int[] volumes_per_channel = null;
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			result.header = readHeader(br);
			// Both arrays are indexed by channel from 1, so they get one slot more than the zone
			// count.
			result.locIDs_by_channel = new int[result.header.numberOfZones + 1];
			volumes_per_channel = new int[result.header.numberOfZones + 1];

			// The first line after the header is expected to be a message timestamp, and it seeds
			// the first readStatMessage call.
			String line = br.readLine();
			while (br.ready()) {
				RTMSStatMessage message = new RTMSStatMessage(result.header.numberOfZones);
				line = readStatMessage(br, line, message, result.header);
				result.messages.add(message);
				for (int ch = 1; ch < volumes_per_channel.length; ch++) {
					volumes_per_channel[ch] += message.ZONES[ch - 1].Volume;
				}
				// A null line means the file ended inside the message, which was the last one.
				if (line == null) {
					break;
				}

			}

		} finally {
			br.close();
		}

		// Only channels that saw traffic somewhere in the file widen minCh/maxCh and get a
		// location ID. If getLocIdFromChannel throws, the channel stays in the range but its ID
		// stays 0.
		for (int ch = 1; ch < result.locIDs_by_channel.length; ch++) {
			try {
				if (volumes_per_channel[ch] > 0) {
					if (ch < result.minCh) {
						result.minCh = ch;
					}
					if (ch > result.maxCh) {
						result.maxCh = ch;
					}
					result.locIDs_by_channel[ch] = getLocIdFromChannel(ch);
				}
			} catch (Exception e) {
				// no location settings
			}
		}

		return result;
	}

	private RTMSStatFileHeader readHeader(BufferedReader br) throws Exception {
		RTMSStatFileHeader result = new RTMSStatFileHeader();
		// The station ID is everything after the last space on the first line.
		String line = br.readLine();
		// RTMS STATISTICS FILE STATION ID. HF2178n

		int statIdStart = line.lastIndexOf(' ');
		result.stationId = line.substring(statIdStart + 1);

		line = br.readLine();
		// SPEED IN MPH-------------------------
		if (line.startsWith(" SPEED IN ")) {
			// The unit name runs from column 10 to the next dot, or to the next space when there
			// is no dot, or to the next dash when there is neither.
			int pos = line.indexOf('.', 10);
			if (pos == -1) {
				pos = line.indexOf(' ', 10);
			}
			if (pos == -1) {
				pos = line.indexOf('-', 10);
			}
			// E.g. " SPEED IN MPH----" has no dot or space after column 10, so the dash at column
			// 13 ends the unit and it reads "MPH". Any other unit leaves kph.
			String speedunits = line.substring(10, pos);
			if (speedunits.equalsIgnoreCase("MPH")) {
				result.msg_speedunits = EnumSpeedUnit.mph;
			}
		}

		// AJB3-R----STA 3--STA 4--STA 5--STA 6--STA 9--STA10--STA11--STA12
		line = br.readLine();
		return result;
	}

	private String readStatMessage(BufferedReader br, String line, RTMSStatMessage result,
			RTMSStatFileHeader header)
			throws Exception {
		// The given line is always parsed first, so a timestamp line is applied before the loop
		// looks for the next one. The returned line is either null or the next message's
		// timestamp.
		do {
			strToField(line, result, header);
			line = br.readLine();
		} while (line != null && !endOfRecord(line));

		return line;
	}

	private boolean endOfRecord(String line) {
		if (line == null) {
			return true;
		}
		// A record boundary is detected by length alone: any line of 19 characters, the length of
		// the date pattern, counts as a timestamp.
		if (line.length() == dateFormat.length()) {
			return true;
		}

		return false;
	}

	private void strToField(String line, RTMSStatMessage result, RTMSStatFileHeader header) throws Exception {
		// ---- message timestamp ----
		if (line.length() == dateFormat.length()) {
			result.time = sdf.parse(line).getTime();
			return;
		}

		// Starts at column 12, where the message number follows "MESSAGE NO. ".
		int[] currentPointer = { 12 };

		if (line.startsWith("MESSAGE")) {
			/*
				MESSAGE NO. 11   SPD  0   1   1   0   0   0
			
			*/
			result.messageNumber = nextInt(line, currentPointer);
			// Any token that is not an integer, such as a speed label, ends the row and leaves the
			// remaining zones' volumes as they were.
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				try {
					result.ZONES[i].Volume = nextInt(line, currentPointer);
				} catch (Exception ex) {
					return; // SPD 0 
				}
			}
			return;
		} else

		if (line.startsWith("pv")) {
			// A PV line that names RTMS_ID is a column heading that sets this message's PV units.
			// Any other PV line is a record, and it is removed again if it fails to parse.
			if (line.contains("RTMS_ID")) {
				parsePVHeader(line, result);
			} else {
				try {
					parsePV(line, result);
				} catch (Exception ex) {
					result.pvParseError();
				}
			}
			return;
		}

		else if (line.startsWith("STATION ID. ")) {
			// RTMS STATISTICS FILE STATION ID. HF2178n
			int posNext = line.indexOf(' ', 12);
			header.stationId = line.substring(12, posNext);
		}

		// VOLUME--------------------1-----3-----4-----5-----6-----9----10----11----12
		if (line.startsWith("                     VOLUME")) {
			// Unlike the MESSAGE row, every zone needs a value here, or the exception ends load.
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].Volume = nextInt(line, currentPointer);
			}
		} else

		if (line.startsWith("                 " + RTMSVehClass.M_1.summaryID)) {
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].CLASS.MID_SIZE_1 = nextInt(line, currentPointer);
			}
			return;
		}

		else

		if (line.startsWith("                 " + RTMSVehClass.M_2.summaryID)) {
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].CLASS.MID_SIZE_2 = nextInt(line, currentPointer);
			}
		} else

		if (line.startsWith("                   " + RTMSVehClass.LN.summaryID)) {
			// This label is indented two columns further than the LONG VEH 1 and 2 rows, which
			// keeps it apart from them, and its values become AVG_HEADWAY.
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].AVG_HEADWAY = nextInt(line, currentPointer);
			}
		} else

		if (line.startsWith("                 " + RTMSVehClass.L_1.summaryID)) {
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].CLASS.LONG_VEH_1 = nextInt(line, currentPointer);
			}
		} else

		if (line.startsWith("                 " + RTMSVehClass.L_2.summaryID)) {
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].CLASS.LONG_VEH_2 = nextInt(line, currentPointer);
			}
		} else

		if (line.startsWith("                  " + RTMSVehClass.Xlg.summaryID)) {
			currentPointer[0] = firstColWidth;
			for (int i = 0; i < result.numberOfZones(); i++) {
				result.ZONES[i].CLASS.XLONG_VEH = nextInt(line, currentPointer);
			}
		} else

		if (line.regionMatches(18, "OCCUPANCY", 0, 9)) {
			/*
			   0 0 1 2 3 4 5 6
			0123456789012345678
			          OCCUPANCY   0.2  0.4  0.6  5.8  0.4  0.0  0.0  0.0
			*/
			currentPointer[0] = firstColWidth;

			// A value that cannot be read, including one past the end of a short line, is skipped,
			// and that zone keeps its previous occupancy.
			for (int i = 0; i < result.numberOfZones(); i++) {
				try {
					// Values are separated by one or more spaces; an unreadable value is skipped.
					String str = nextStr(line, currentPointer);
					result.ZONES[i].OccupancyPct = Double.parseDouble(str.trim());
				} catch (Exception ex) {
					continue;
				}
			}
		}

		else if (line.regionMatches(16, "SIDEFRD SPD", 0, 11)) {
			// STA     3    4    5    6    9   10   11   12
			//               SIDEFRD SPD   48   65   41   49    2   28    0   16
			//                           56   65   37   56    2   28    0
			//                           63   71   64   70    2   28   30   27 

			currentPointer[0] = firstColWidth;
			// Speeds are converted from the header's unit. A missing or non-numeric value sets the
			// zone speed to 0.
			for (int i = 0; i < result.numberOfZones(); i++) {
				try {
					int speed = nextInt(line, currentPointer);
					result.ZONES[i].SpeedKph = header.msg_speedunits.toMetric(speed);
				} catch (Exception ex) {
					result.ZONES[i].SpeedKph = 0d;
				}
			}
		}
	}

	private void parsePV(String line, RTMSStatMessage result) throws Exception {
		RTMSStatMessage.PV pv = result.nextPV();
		/* 
		    2011 03 21 11:50:27.026 1     1 S   13   10          +000 0160000.041
		    012345678901234567890123
		*/

		// 2011 03 21 11:50:27.026 0 3000657 0 D35+001+000000000.000
		try {
			// Columns 4 to 27 hold the timestamp. If they don't parse, time stays 0 and getTime
			// uses the message time.
			String timeStr = line.substring(4, 27);
			pv.time = sdfPV.parse(timeStr).getTime();
		} catch (Exception e) {
			// no time
		}
		//01234567890123456789012345678901234567890123456
		//2011 03 21 11:50:27.026 ## # # CCC ###+######.###
		//                        ^^
		pv.RTMS_ID = Integer.parseInt(line.substring(35, 36));
		// Lane, like the identifier above, is one digit at a fixed column. A bad value here or in
		// the class or speed propagates to strToField, which drops the record.
		pv.Lane = Integer.parseInt(line.substring(39, 40));

		pv.Class = line.substring(43, 46).trim();

		// Spaces become zeros so that a padded speed parses, e.g. " 48" becomes "048", which is
		// 48, before conversion from the message's PV speed unit.
		String spd = line.substring(50, 53).replace(' ', '0');
		int speed = Integer.parseInt(spd);
		pv.SpeedKph = result.pv_speedunits.toMetric(speed);
		try {
			//   11:03:10:022 ##### CC   2.29  51  032.730    0
			//   0123456789012345678901234567890123456789012345
			//             1111111111222222222233333333334444
			String str = line.substring(58, 64).trim();
			// Length is optional: a missing or unreadable value leaves LengthM at 0 without
			// rejecting the record.
			double length = Double.parseDouble(str);
			pv.LengthM = result.pv_lengthunits.toMetric(length);
		} catch (Exception ex) {
		}
	}

	private SimpleDateFormat sdfPV = RawFmtUtils.simpleDateFormat("yyyy MM dd HH:mm:ss.SSS");

	private void parsePVHeader(String line, RTMSStatMessage result) {
		// Units are stored on the message, and each new message starts from kph and meters. A
		// heading must therefore appear within a message for that message's records to use MPH or
		// feet.
		String[] fields = line.split(" ");
		for (String field : fields) {
			if (field.length() > 1) {
				if (field.equalsIgnoreCase("Speed[km/h]")) {
					result.pv_speedunits = EnumSpeedUnit.kph;
				} else if (field.equalsIgnoreCase("Speed[MPH]")) {
					result.pv_speedunits = EnumSpeedUnit.mph;
				} else if (field.equalsIgnoreCase("Length[m]")) {
					result.pv_lengthunits = EnumShortLengthUnit.meter;
				} else if (field.equalsIgnoreCase("Length[ft]")) {
					result.pv_lengthunits = EnumShortLengthUnit.foot;
				}

			}
		}
	}

	private int nextInt(String line, int[] result) {
		return Integer.parseInt(nextStr(line, result));
	}

	private String nextStr(String line, int[] pointer) {
		// ignore leading spaces
		int starting = pointer[0];
		// Requires the cursor to be inside the line, or charAt throws. Returns "" if only spaces
		// remain. Otherwise it returns the token up to the next space and leaves the cursor on
		// that space, e.g. "   12  7" from 0 gives "12" with the cursor at 5.
		while (line.charAt(pointer[0]) == ' ') {
			pointer[0]++;
			if (pointer[0] >= line.length()) {
				return "";
			}
		}

		// read until trailing space
		starting = pointer[0];
		do {
			pointer[0]++;
		} while (pointer[0] < line.length() && line.charAt(pointer[0]) != ' ');
		return line.substring(starting, pointer[0]);
	}
}
