/*
 * Reads a text turning-movement export into a station with 24 channels and one vehicle record per
 * observation row, then passes each record on. load first lays out six channels per approach in
 * north, east, south, west order: four turn channels, then two pedestrian crossing channels. It
 * then treats lines up to "#DATASTARTS" as "Name: value" headers and each later line as a
 * comma-separated observation. decodeObservation maps a row's approach and movement to one of
 * those channel numbers through computeRoadChannel or computePedChannel, which must stay in step
 * with the order used in load.
 */
package com.wellalin.traffic.codecs.afemas;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelTurnEnum;
import solvedex.traffic.formats.CrossingUtils;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;

public class TDLDecoder extends TrafficFileDecoder {

	/**
	 * Class value written into the first classification slot of every pedestrian record.
	 */
	final int PED_CLASS = 5; 
	
	public TDLDecoder() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "afemas_tdl";
		super.getInfo().description = "TDL Decoder";
		super.getInfo().setVendor(EquipmentVendor.Afemas );
		super.getInfo().device = "Turning Movement Count Pro";
		super.getInfo().setFormatAsText(true);
		// Channels 1 to 24 match the six channels per approach times the four approaches that load
		// creates.
		super.getInfo().setChannel(1, 24);
	}

	@Override
	public void doProduce(String rawFile) throws Exception {
		// Each recognised row goes on as a vehicle on its turn or crossing channel.
		TDLDecoderFile file = load(new File(rawFile));
		for (VehicleRec rec : file.events) {
			// Rows that decodeObservation could not place come back as null and are dropped here;
			// the station S built by load goes along with each record.
			if (rec != null) goForward(WellalinPRNData.convertVehicle(rec, file.S));
		}
	}

	public TDLDecoderFile load(File f) throws Exception {
		TDLDecoderFile result = new TDLDecoderFile();

		// Channel numbers run from 1 in this loop, and its order is the layout that
		// computeRoadChannel and computePedChannel assume, so reordering approaches or turns means
		// changing both of them too.
		int channelID = 1;
		ChannelDirEnum approaches[] = new ChannelDirEnum[] {
				ChannelDirEnum.n,  ChannelDirEnum.e, ChannelDirEnum.s,  ChannelDirEnum.w };
		ChannelTurnEnum turns[] = new ChannelTurnEnum[] { 
				ChannelTurnEnum.through, ChannelTurnEnum.right, ChannelTurnEnum.uturn, ChannelTurnEnum.left
		};

		for (ChannelDirEnum approach : approaches) {
			for (ChannelTurnEnum turn : turns) {
				// The departure direction comes from the turn applied to the approach and becomes
				// the channel's direction code, while the approach is kept in ch.from.
				ChannelDirEnum depart = turn.compute(approach, true);
				ChannelData ch = result.S.addChannel(channelID, depart.getCode(), 1);
				ch.from.setDir(approach);
				channelID++;
			}
			// Two crossing channels close each approach, so north uses channels 1 to 6 and east
			// starts at 7.
			CrossingUtils.addChannelAsIntersectionCrossing(result.S, channelID++, approach, 1);
			CrossingUtils.addChannelAsIntersectionCrossing(result.S, channelID++, approach, 2);
		}

		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {

			String line = reader.readLine();
			// The first line is kept as the producer version and is also fed through decodeHeader
			// by the loop below.
			result.FV.producerVersion = line;
			// Header parsing stops at a "#DATASTARTS" line in any letter case; if none appears,
			// line ends up null and the data loop reads nothing.
			while ((line != null) && (!line.equalsIgnoreCase("#DATASTARTS"))) {
				decodeHeader(line, result);
				line = reader.readLine();
			}

			line = reader.readLine();
			while (line != null) {
				// Unrecognised rows add a null, so events can hold nulls.
				result.events.add( decodeObservation(line) );
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}

		return result;
	}

	private boolean decodeHeader(String line, TDLDecoderFile result) {
		// Splits at the first colon and skips the colon plus one following character, so "City:
		// Springfield" gives name "City" and value "Springfield"; Math.min keeps a line that ends
		// in ':' from reading past its end. The boolean result (false for no colon or an unknown
		// name) is not used by load.
		int pos = line.indexOf(':');
		if (pos == -1) return false;

		String name = line.substring(0, pos);
		String value = line.substring(Math.min(pos+2, line.length())).trim();
		if (name.equalsIgnoreCase("Study Name")) {
			result.setStudyName(value);
		} else if (name.equalsIgnoreCase("Address")) {
			result.setAddress(value);
		} else if (name.equalsIgnoreCase("City")) {
			result.setCity(value);
		} else if (name.equalsIgnoreCase("Performed By")) {
			result.setPerformedBy(value);
		} else if (name.equalsIgnoreCase("Northbound")) {
			// Direction labels use ChannelDirEnum codes: 1, 3, 5 and 7 here for north, east, south
			// and west.
			result.setDirectionLabel(1, value);
		} else if (name.equalsIgnoreCase("Southbound")) {
			result.setDirectionLabel(5, value);
		} else if (name.equalsIgnoreCase("Eastbound")) {
			result.setDirectionLabel(3, value);
		} else if (name.equalsIgnoreCase("Westbound")) {
			result.setDirectionLabel(7, value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Expects a timestamp, an approach letter and a movement code, plus a class field for turn
	 * rows; only the first character of the approach and movement fields is examined.
	 */
	private VehicleRec decodeObservation(String line) throws Exception {
		String[] fields = RawFmtUtils.split(line, ',');

		// Replacing the space with 'T' turns "date time" text into the ISO 8601 shape the parser
		// takes.
		Date time = RawFmtUtils.ISO8601_MSECS().parse(fields[0].replace(' ', 'T'));

		ChannelDirEnum approach = computeApproach( fields[1] );
		ChannelTurnEnum turn = computeTurn( fields[2] );
		if (turn != null) {
			// road data
			int channelID = computeRoadChannel(approach, turn);
			VehicleRec result = VehicleRec.createNoTZ(channelID, time.getTime());
			VehicleFieldsEnum.vclass.set(fields[3], null, result);

			return result;
		} else if (fields[2].charAt(0) == 'P') {
			int crossingDir = Integer.parseInt(fields[2].substring(1,2));

			int channelID = computePedChannel(approach, crossingDir);
			VehicleRec result = VehicleRec.createNoTZ(channelID, time.getTime());
			result.otherClassifications.vclassType[0] = PED_CLASS;

			return result;
		} else {
			return null;
		}
	}

	private ChannelTurnEnum computeTurn(String T) {
		switch (T.charAt(0)) {
		case 'R':return ChannelTurnEnum.right;
		case 'L':return ChannelTurnEnum.left;
		case 'U':return ChannelTurnEnum.uturn;
		case 'T':return ChannelTurnEnum.through;
		default: return null;
		}		
	}

	private ChannelDirEnum computeApproach(String A) {
		switch (A.charAt(0)) {
		case 'N': return ChannelDirEnum.n;
		case 'S': return ChannelDirEnum.s;
		case 'W': return ChannelDirEnum.w;
		case 'E': return ChannelDirEnum.e;
		default: return null;
		}
	}

	private int computeRoadChannel(ChannelDirEnum approach, ChannelTurnEnum turn) {
		// Each approach owns six channels, so the base is 6*(code-1)/2; with approach codes 1, 3,
		// 5 and 7 that gives 0, 6, 12 and 18. The halved turn code then picks one of the four turn
		// slots after the base.
		return (6 * (approach.getCode() - 1) / 2) + 1 + (turn.getCode() / 2);
	}

	private int computePedChannel(ChannelDirEnum approach, int crossingDir) {
		// Crossings sit after the four turn channels. For example, N (code 1) with crossing 1
		// gives 0 + 4 + 1 = 5.
		return (6 * (approach.getCode() - 1) / 2) + 4 + crossingDir;
	}

}
