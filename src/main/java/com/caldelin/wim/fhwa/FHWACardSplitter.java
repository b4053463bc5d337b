package com.caldelin.wim.fhwa;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a file of Traffic Monitoring Guide cards that holds several stations into one file per
 * station, each named after its station ("SSNNNNNN_" before the original name), so the card
 * decoders can read them. A card's station is its state code and station id: columns 2 to 9 of the
 * 2001 and 2013 cards, and columns 2 to 3 and 6 to 8 of the legacy 7, 4 and 2 cards. Blank lines,
 * lines of no card type and lines too short to name a station are left out.
 */
public class FHWACardSplitter extends MultiStationTrafficFileDecoder {

	@Override
	public TrafficFileDecoderInfo getInfo() {
		TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
		result.setFormatAsText(true);
		result.key = "fhwa_split";
		result.description = "TMG card splitter";
		result.dataTypes.setWIMStandardProperties(true);
		result.setVendor(EquipmentVendor.FHWA);
		result.device = "Various";
		result.setChannel(1, 16);
		return result;
	}

	@Override
	public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
		Map<String, PrintWriter> out = new LinkedHashMap<String, PrintWriter>();
		BufferedReader reader = new BufferedReader(new FileReader(rawTrafficDataFile));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String station = getStationKey(line);
				if (station == null) {
					continue;
				}
				PrintWriter pw = out.get(station);
				if (pw == null) {
					pw = new PrintWriter(new File(destinationFolder, station + "_" + rawTrafficDataFile.getName()));
					out.put(station, pw);
				}
				pw.println(line);
			}
		} finally {
			reader.close();
			for (PrintWriter pw : out.values()) {
				pw.close();
			}
		}
		return out.size();
	}

	/**
	 * @return the state code and station id of the card, or null for a line that is not a card
	 */
	static String getStationKey(String line) {
		if (line.trim().length() == 0) {
			return null;
		}
		TMGRecordType type = TMGRecordType.fromID(line.charAt(0));
		if (type == null) {
			return null;
		}
		if (type == TMGRecordType.RECORD_WEIGHT_OLD || type == TMGRecordType.RECORD_CLASS_OLD || type == TMGRecordType.RECORD_STATION_OLD) {
			return line.length() < 8 ? null : line.substring(1, 3) + line.substring(5, 8);
		}
		return line.length() < 9 ? null : line.substring(1, 9);
	}

	/**
	 * The stations are made from the split files, so none are read here.
	 */
	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		return new StationList();
	}
}
