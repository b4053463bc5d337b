/*
 * Parses a binary station configuration file made of a 144-byte header followed by 1100-byte
 * station records. Each record becomes a CollectConfigStationRecord, which keeps its raw bytes and
 * decodes a record number, active flag, station text, other text and phone number from fixed
 * offsets. load appends to the shared stations list, read clears that list first, and
 * asStationList turns the list into a StationList. readAsConfigFile builds a separate
 * CollectConfigFile that keeps the header and the raw records so they can be written back.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectConfigFileReader implements SiteReader {

	public static String FILE_NAME = "COLLECT.CFG";

	private List<CollectConfigStationRecord> stations = new ArrayList<CollectConfigStationRecord>();

	public CollectConfigFileReader() {
		super();
	}

	public final String getId() {
		return "ecmcollect";
	}

	public final int getMessageID() {
		return 1224;
	}

	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_UNKNOWN;
	}

	public final String getExtension() {
		return "cfg";
	}

	/**
	 * Returns null when the folder has no COLLECT.CFG; any error from load is passed on to the
	 * caller.
	 */
	public static CollectConfigFileReader createFromFolder(File folder)
			throws Exception {
		File collectConfigFile = new File(folder, FILE_NAME);
		if (collectConfigFile.exists()) {
			CollectConfigFileReader reader = new CollectConfigFileReader();
			reader.load(collectConfigFile);
			return reader;
		}
		return null;
	}

	public StationList read(File file, String[] userParams) throws Exception {
		// load only appends, so clearing first keeps records from an earlier file out of this
		// result.
		stations.clear();
		load(file);
		return asStationList();
	}	
	
	public CollectConfigFile readAsConfigFile(File file) throws IOException {
		CollectConfigFile result = new CollectConfigFile();
		FileInputStream reader = new FileInputStream(file);
		try {
			reader.read(result.getHeader());
			while (reader.available() > 0) {
				byte[] data = new byte[1100];
				int countRead = reader.read(data);
				// A read that returns fewer than 1100 bytes, such as a short tail at the end of
				// the file, is dropped and not parsed.
				if (countRead == 1100) {
					CollectConfigStationRecord rec = new CollectConfigStationRecord(
							data);
					result.getRecords().add(rec);
				}
			}
		} finally {
			reader.close();
		}
		return result;
	}	
	
	public StationList asStationList() {
		StationList result = new StationList();
		for (CollectConfigStationRecord rec : stations) {
			// Stations are added through addUnique, so StationList decides what happens when two
			// records give the same station.
			result.addUnique(rec.toStation());
		}
		return result;
	}

	public void load(File cfgFile) throws Exception {
		FileInputStream reader = new FileInputStream(cfgFile);
		byte[] header = new byte[144];
		try {
			reader.read(header);
			while (reader.available() > 0) {
				// each record keeps its own buffer
				byte[] data = new byte[1100];
				int countRead = reader.read(data);
				if (countRead == 1100) {
					CollectConfigStationRecord rec = new CollectConfigStationRecord(
							data);
					stations.add(rec);
				}
			}
		} finally {
			reader.close();
		}
	}

	public List<CollectConfigStationRecord> getCollectConfigStationRecords() {
		return stations;
	}

	public static class CollectConfigStationRecord {

		public int recNumber;

		public String stationInfo;

		public String otherInfo;

		public String phoneNumber;

		public byte[] data_1100;

		public boolean active;

		public CollectConfigStationRecord(byte[] data_1100) {
			super();
			this.data_1100 = data_1100;
			// The record number comes from one signed byte, so stored values above 127 come out
			// negative.
			recNumber = data_1100[0];
			active = data_1100[34] > 0;
			// Station text takes bytes 4 to 35, other text bytes 36 to 46, and the phone number
			// bytes 47 to 78.
			int index = 4;
			StringBuffer b = new StringBuffer();
			readNullTermString(data_1100, index, 32, false, b);
			stationInfo = b.toString().trim();
			index += 32;

			b = new StringBuffer();
			readNullTermString(data_1100, index, 11, false, b);
			otherInfo = b.toString().trim();
			index += 11;

			b = new StringBuffer();
			readNullTermString(data_1100, index, 32, true, b);
			phoneNumber = b.toString().trim();
		}

		/**
		 * Appends each byte of value 20 or more as a char. Lower bytes, including negative ones,
		 * become a space, or end the read early when exitOnNull is set.
		 */
		private void readNullTermString(byte[] data_1100, int startIndex,
				int count, boolean exitOnNull, StringBuffer result) {
			for (int index = startIndex; index <= startIndex + count - 1; index++) {
				if (data_1100[index] >= 20) {
					result.append((char) data_1100[index]);
				} else if (exitOnNull) {
					return;
				} else
					result.append(' ');
			}
		}

		/**
		 * Zero-pads the record number to six digits, for example 7 gives "000007" and 42 gives
		 * "000042".
		 */
		public String stationId() {
			StringBuffer result = new StringBuffer();
			addZeroIfLessThan(100000, result);
			addZeroIfLessThan(10000, result);
			addZeroIfLessThan(1000, result);
			addZeroIfLessThan(100, result);
			addZeroIfLessThan(10, result);
			result.append(recNumber);
			return result.toString();
		}

		private void addZeroIfLessThan(int compareTo, StringBuffer result) {
			if (this.recNumber < compareTo)
				result.append('0');
		}

		/**
		 * The phone number is stored in the station's IP address field.
		 */
		public TrafficMonitoringStation toStation() {
			TrafficMonitoringStation result = new TrafficMonitoringStation(2);
			result.setClientID(stationId());
			result.setIPAddress(phoneNumber);
			result.setDescription(stationInfo);
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
			return result;
		}

		/**
		 * Two records count as equal when their zero-padded station ids match, ignoring case.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof CollectConfigStationRecord) {
				return stationId().equalsIgnoreCase(
						((CollectConfigStationRecord) obj).stationId());
			} else
				return false;
		}

	}

}
