/*
 * Reads a per-vehicle text file into RawTrafficData, holding one VehicleRec per vehicle line plus
 * station, channel and classification metadata. load picks a reader from the first line: a leading
 * '*' selects the fixed-column layout, and anything else selects the comma layout. Both readers
 * fill a GR_TextHeaderRec and add observations. load then copies the channel headings and site
 * details into the result header and sets the station range from the first and last observation
 * days. Both layouts feed parseVehicle, which reads fields by their comma-layout positions.
 */
package com.caldelin.wim.goldenriver;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ObservationRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleRecordDef;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Decodes .PVR files, used by Golden River Marksman 660
 * to store per-vehicle event data.
 */
public class GR660PVRDecoder {

	public static boolean canConvert(String filename,String line1,String line2) {
		// look for BEGIN followed by a VBV-2 line
		if (line1.equals("20,\"BEGIN\"")) {
			if (line2.contains("VBV-2")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the first and last characters without checking they are quotes, and a value shorter
	 * than two characters throws.
	 */
	private String trimQuotes(String value) {
		return value.substring(1, value.length()-1);
	}

	public RawTrafficDataPlusFilename load(File f) throws Exception {

		GR_TextHeaderRec header = new GR_TextHeaderRec();

		RawTrafficData result = new RawTrafficData();

		// These fields are declared on VV before any VehicleRec is created from it.
		result.header.VV.addField(VehicleFieldsEnum.vehicleid);
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.VV.addField(VehicleFieldsEnum.speed);
		result.header.VV.addField(VehicleFieldsEnum.length);
		result.header.VV.addField(VehicleFieldsEnum.chassiscode);

		LineNumberReader reader = new LineNumberReader(
				new FileReader(f));

		try {
			String line = reader.readLine();
			// An empty first line throws here, and a file with no lines gives a null line that
			// throws too. The reader is closed either way.
			if (line.charAt(0) == '*') {
				loadFormatA(reader,line,header,result);
			} else {
				loadFormatB(reader,line,header,result);
			}
		} finally {
			reader.close();
		}

		// Channels named only in the header are added here, and a heading of -1 or less leaves the
		// direction unset.
		for (GR_TextHeaderRec.ChannelHeading d : header.getChannels() ) {
			ChannelData cd = result.header.getChannel(d.channel);
			if (cd == null) {
				cd = result.header.S.addChannel(d.channel);
			}
			if (d.heading > -1) {
				cd.to1.setDir(ChannelDirEnum.fromCode(d.heading));
			}
		}

		// fix up the station record.
		ObservationRec[] fl = result.getFirstAndLastObservation();
		// The end is the last observation's trimmed day moved on by one, so the range covers the
		// whole final day.
		GregorianCalendar gcEnd = RawFmtUtils.trimDay(fl[1].getTime());
		gcEnd.add(Calendar.DATE, 1);

		RawTrafficDataFilename resultFilename = new RawTrafficDataFilename();
		result.header.F.FV.producerVersion = "gr6606_vbv";
		result.header.F.FV.addSourceFile(f);

		result.header.S.SI.set(header.getSite());
		result.header.S.SL.addStationLabel(StationLabelElementField.mapref, header.gridRef);
		result.header.S.SL.addStationLabel(StationLabelElementField.description, header.getLocation());
		result.header.S.SN.add(header.getInstrumentSerial());
		result.header.S.SR.set(RawFmtUtils.trimDay(fl[0].getTime()).getTimeInMillis(),gcEnd.getTimeInMillis());
		result.header.T.TC.setAll(header.getClassificationsystem(),6,0);
		resultFilename.setStationID(header.getSite());
		resultFilename.setStartDate(RawFmtUtils.newGregorianCalendar(result.header.S.SR.getStartTime()));

		return new RawTrafficDataPlusFilename(result, resultFilename);

	}

	private void loadFormatA(LineNumberReader reader,
			String line, GR_TextHeaderRec header,
			RawTrafficData result) throws Exception {
		// read the metadata until we hit HEAD; stop if the metadata ends without it

		while (line != null) {
			// A non-star line ends the header and is parsed as a vehicle below. A HEAD field also
			// breaks out without reading on, so the HEAD line itself reaches the vehicle loop and
			// is skipped there by its '*'. An empty header line throws at charAt.
			if (line.charAt(0) != '*') {
				break;
			} else {
				Marksman660_TextReader.HeaderFieldInfo hinfo = Marksman660_TextReader.parseHeaderFieldInfo(line);
				if (hinfo != null) {
					hinfo.set(header);
					if (hinfo.isHEAD()) {
						break;
					}
				}
				line = reader.readLine();
			}
		}
		// read all of the vehicle records, 1 per line.
		while (line != null) {
			// Empty lines and star lines, such as the HEAD line and any END line, are skipped.
			if (line.length() > 0) {
				if (line.charAt(0) != '*') {

					String[] fields = null;
					try {
						fields = parseFormatAFields(line);
					} catch (Exception e) {
						// Aborts the load with the offending line as the message. A parseVehicle
						// failure below also propagates here, unlike in the comma layout.
						throw new Exception(line,e);
					}

					VehicleRec obs = parseVehicle(fields,result.header.VV);
					if (!result.header.S.hasChannel(obs.channelID)) {
						result.header.S.addChannel(obs.channelID);
					}
					result.addObservation(obs);
				}
			}
			line = reader.readLine();
		}
	}

	/**
	 * Slices fixed columns into the positions the comma layout uses, with field 0 set to the body
	 * record ID so parseVehicle reads both layouts alike. A line shorter than 62 characters
	 * throws.
	 */
	private String[] parseFormatAFields(String line) {
		// 161445 012 29601 994 02 05 070362  90 04 01427 00107 0126 315060 119513 1
		// 000000 111111 222222 333344 555566 777777 888888 999999 0000011 1111112 2222222222
		// 012345 678901 234567 890123 456789 012345 678901 234567 890123 456789 012345 678901
		// 0       1       2       3       4       5       6       7
		String[] fields = new String[15];
		fields[0] = "1";
		fields[1] = line.substring(0,6).trim();
		fields[2] = line.substring(7,13).trim();
		fields[3] = line.substring(14,18).trim();
		fields[4] = line.substring(19,21).trim();
		fields[5] = line.substring(22,24).trim();
		fields[6] = line.substring(25,31).trim();
		fields[7] = line.substring(31,34).trim();
		fields[8] = line.substring(34,36).trim();
		fields[9] = line.substring(36,41).trim();
		fields[10] = line.substring(41,46).trim();
		fields[11] = line.substring(46,50).trim();
		fields[12] = line.substring(50,56).trim();
		fields[13] = line.substring(56,62).trim();
		fields[14] = line.substring(62).trim();
		return fields;
	}

	/**
	 * Record ID marking a vehicle line in the comma layout, while any other ID is read as a header
	 * field.
	 */
	private final int BODY_RECID = 1;

	private void loadFormatB(LineNumberReader reader,
			String line, GR_TextHeaderRec header,
			RawTrafficData result) throws Exception {
		// read all of the records, 1 per line.

		while (line != null) {
			String[] fields = RawFmtUtils.split(line, ',');
			// This parse is outside any try, so a line without a numeric record ID aborts the
			// whole load.
			int RECID = Integer.parseInt(fields[0]);

			if (RECID != BODY_RECID) {
				// Header tags arrive quoted, and tags that fromTag doesn't know are skipped.
				String fieldID = trimQuotes(fields[1]);
				GR_HEADER_FIELD field = GR_HEADER_FIELD.fromTag(fieldID);
				if (field != null) {
					field.set(header, fields);
				}
			} else {
				// Unlike the fixed-column path, a bad vehicle line here doesn't stop the load.
				try {
					VehicleRec obs = parseVehicle(fields,result.header.VV);
					if (!result.header.S.hasChannel(obs.channelID)) {
						result.header.S.addChannel(obs.channelID);
					}
					result.addObservation(obs);
				} catch (Exception ex) {
					// ignore
				}
			}
			line = reader.readLine();
		}
	}

	/**
	 * Parse out a vehicle record from GR "engineering" format.
	 * 
	 * @param PVRfields
	 * @param VV
	 * @return
	 */
	private VehicleRec parseVehicle(String[] PVRfields,VehicleRecordDef VV) {

		// 1 - EVENT ID
		// 2 - DATE DDMMYY
		// 3 - TIME HHMM
		// 4 - SECONDS
		// 5 - HUNDREDTHS
		// 7 - CHANNEL NUMBER
		// 11 - SPEED (kph)
		// 12 - LENGTH (cm)
		// 13 - CLASS
		// 14 - CHASSIS CODE

		int day =	Integer.parseInt(PVRfields[2].substring(0,2));
		int month = Integer.parseInt(PVRfields[2].substring(2,4));

		// Field 2 is DDMMYY, so 050312 is 5 March 2012. Two-digit years above 80 map into the
		// 1900s, so 81 is 1981 but 80 is 2080.
		int year2D = Integer.parseInt(PVRfields[2].substring(4));
		int year = year2D + (year2D > 80? 1900:2000);

		int hour24 = Integer.parseInt(PVRfields[3].substring(0,2));
		int minute = Integer.parseInt(PVRfields[3].substring(2,4));
		int second = Integer.parseInt(PVRfields[4]);
		// Hundredths become milliseconds below, so 47 becomes 470 ms.
		int hundredth = Integer.parseInt(PVRfields[5]);

		int channel = Integer.parseInt(PVRfields[7].trim());

		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(
				year, month-1, day, hour24);
		gc.set(Calendar.MINUTE, minute);
		gc.set(Calendar.SECOND, second);
		gc.set(Calendar.MILLISECOND,hundredth*10);

		VehicleRec vehRec = VV.create(channel, gc.getTimeInMillis());

		// Fill in the fields that we do know about.

		vehRec.id = Long.parseLong(PVRfields[1].trim());

		try {
			// A failed speed or length parse leaves whatever value VV.create gave that field.
			vehRec.speedKph = Integer.parseInt(PVRfields[11].trim());
		}  catch (Exception ex) { /* problem */ }

		try {
			// Length arrives in centimetres, so 1427 becomes 14.27 m.
			vehRec.lengthMeters = Integer.parseInt(PVRfields[12].trim())/100.0;
		}  catch (Exception ex) { /* problem */ }

		// The class parse has no guard, like the ID, so a blank class field throws.
		vehRec.otherClassifications.vclassType[0] = Integer.parseInt(PVRfields[13].trim());

		try {
			GRChassisCode ch = null;
			// The chassis code may be quoted or bare. An empty field or an unknown code is caught
			// and leaves chassisCode as created.
			if (PVRfields[14].charAt(0) == '"') {
				ch = GRChassisCode.valueOf(this.trimQuotes(PVRfields[14]).trim());
			} else {
				ch = GRChassisCode.valueOf(PVRfields[14].trim());
			}
			// Stores the code's position in GRChassisCode, so M becomes 2.
			vehRec.chassisCode = ch.ordinal();
		}  catch (Exception ex) { /* problem */ }

		return vehRec;
	}

	/**
	 * Declaration order sets the stored chassis code numbers, so reordering changes written data.
	 */
	enum GRChassisCode {
		VL,L,M,H,VH
	}

}
