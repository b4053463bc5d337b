/*
 * Reads a plain-text station configuration file into a StationList. Each line of two or more
 * characters becomes one FHWAConfigRecord, which parses a station file name plus fixed-width lane
 * and direction columns into two 8-slot channel arrays. read clears earlier records, loads the
 * file and then converts every record, so repeated reads do not pile up. Each record builds its
 * station by walking channels 0 to 7 and passing the direction and lane of every occupied channel
 * to a TMGSiteNavigator in that order.
 */
package com.caldelin.wim.ecm;

import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class FHWAConfigReader implements SiteReader {
	/**
	 * Records parsed so far. load only appends and read is the one that clears, so calling load
	 * twice directly keeps the records of both files.
	 */
	private ArrayList<FHWAConfigRecord> stations = new ArrayList<FHWAConfigReader.FHWAConfigRecord>();
	public FHWAConfigReader() {
	}

	@Override
	public final String getId() {
		return "ecmfhwa";
	}
	@Override
	public final int getMessageID() {
		return -1;
	}
	@Override
	public final String getExtension() {
		return getMimetype().getExtension();
	}
	@Override
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}
	@Override
	public StationList read(File file, String[] userParams) throws Exception {
		stations.clear();
		load(file);
		return asStationList();
	}
	public StationList asStationList() {
		StationList result = new StationList();
		for (int i=0; i<stations.size(); i++) {
			FHWAConfigRecord rec = stations.get(i);
			result.addUnique(rec.toStation());
		}
		return result;
	}
	public void load(File cfgFile) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(cfgFile));
		try {
			while (reader.ready()) {
				String line = reader.readLine();
				// Lines of zero or one character are skipped, so empty separator lines produce no
				// record.
				if (line.length()>1) {
					FHWAConfigRecord rec = new FHWAConfigRecord();
					rec.setLine(line);
					stations.add(rec);
				}
			}
		} finally {
			reader.close();
		}
	}
	public class FHWAConfigRecord {
		public String stationFileName;
		public String part1;
		/**
		 * Both arrays are indexed by channel 0-7, with -1 meaning no lane or no direction; setLine
		 * resets them before filling, so a record can be reused for another line.
		 */
		private int[] tmgLaneConfig = new int[8];
		private int[] tmgDirConfig = new int[8];
		/**
		 * Line contains the station file name followed by a blank and fixed-width blocks
		 * holding the lane number and the direction for each channel.
		 * @param line
		 */
		public void setLine(String line) {
			// Every column offset below is relative to the first blank, so the file name may have
			// any length; a line without a blank, or shorter than firstBlank+27 characters, makes
			// substring throw.
			int firstBlank = line.indexOf(' ');
			stationFileName = line.substring(0, firstBlank);
			part1 = line.substring(firstBlank+1, firstBlank+9);
			
			for (int i=0; i<8; i++) {
				tmgLaneConfig[i] = -1;
			}			
			// Columns firstBlank+9 and firstBlank+18 sit between the blocks and are not read.
			String lanes = line.substring(firstBlank+10,firstBlank+10+8);
			//a blank position means the channel has no lane
			if (lanes.charAt(0) != ' ') {
				// Lane positions 0-7 map to channels 0,2,4,6,7,5,3,1: even channels left to right,
				// then odd channels right to left. Example: lanes "12    34" gives channel 0=1,
				// 2=2, 3=3, 1=4, so numberOfLanes is 4, two per direction. A non-blank non-digit
				// throws NumberFormatException.
				tmgLaneConfig[0] = Integer.parseInt(lanes.substring(0, 1));
			}
			if (lanes.charAt(1) != ' ') {
				tmgLaneConfig[2] = Integer.parseInt(lanes.substring(1, 2));
			}
			if (lanes.charAt(2) != ' ') {
				tmgLaneConfig[4] = Integer.parseInt(lanes.substring(2, 3));
			}
			if (lanes.charAt(3) != ' ') {
				tmgLaneConfig[6] = Integer.parseInt(lanes.substring(3, 4));
			}
			if (lanes.charAt(4) != ' ') {
				tmgLaneConfig[7] = Integer.parseInt(lanes.substring(4, 5));
			}
			if (lanes.charAt(5) != ' ') {
				tmgLaneConfig[5] = Integer.parseInt(lanes.substring(5, 6));
			}
			if (lanes.charAt(6) != ' ') {
				tmgLaneConfig[3] = Integer.parseInt(lanes.substring(6, 7));
			}
			if (lanes.charAt(7) != ' ') {
				tmgLaneConfig[1] = Integer.parseInt(lanes.substring(7, 8));
			}

			for (int i=0; i<8; i++) {
				tmgDirConfig[i] = -1;
			}
			String dirs = line.substring(firstBlank+19, firstBlank+19+8);
			// Only the first and last direction columns are read: position 0 sets all even
			// channels and position 7 all odd channels, matching the two halves of the lane
			// mapping.
			if (dirs.charAt(0) != ' ') {
				int dir = Integer.parseInt(dirs.substring(0, 1));
				tmgDirConfig[0] = dir;
				tmgDirConfig[2] = dir;
				tmgDirConfig[4] = dir;
				tmgDirConfig[6] = dir;
			}
			if (dirs.charAt(7) != ' ') {
				int dir = Integer.parseInt(dirs.substring(7, 8));
				tmgDirConfig[7] = dir;
				tmgDirConfig[5] = dir;
				tmgDirConfig[3] = dir;
				tmgDirConfig[1] = dir;
			}
		}
		public int numberOfLanes() {
			int result = 0;
			for (int i=0; i<8; i++) {
				if (hasLane(i)) {
					result++;
				}
			}
			return result;
		}
		/**
		 * Counts the even channels, whose direction is getTMGDir1.
		 */
		public int numberOfLanes_Dir1() {
			int result = 0;
			if (hasLane(0)) {
				result++;
			}
			if (hasLane(2)) {
				result++;
			}
			if (hasLane(4)) {
				result++;
			}
			if (hasLane(6)) {
				result++;
			}
			return result;
		}
		/**
		 * Counts the odd channels, whose direction is getTMGDir2.
		 */
		public int numberOfLanes_Dir2() {
			int result = 0;
			if (hasLane(7)) {
				result++;
			}
			if (hasLane(5)) {
				result++;
			}
			if (hasLane(3)) {
				result++;
			}
			if (hasLane(1)) {
				result++;
			}
			return result;
		}
		/**
		 * Returns -1 when the first direction column was blank.
		 */
		public int getTMGDir1() {
			return tmgDirConfig[0];
		}		
		public int getTMGDir2() {
			return tmgDirConfig[7];
		}
		public boolean hasLane(int hestiaChannel) {
			return tmgLaneConfig[hestiaChannel] != -1;		
		}

		public TrafficMonitoringStation toStation() {
			TrafficMonitoringStation result = new TrafficMonitoringStation(numberOfLanes());
			result.setClientID(stationFileName);
			TMGSiteNavigator tmg = new TMGSiteNavigator(result);
			
			int laneCount = 0;
			// Station lane indices are given out in channel order and skip empty channels, so
			// laneCount ends equal to the numberOfLanes() used to size the station. Example: lanes
			// on channels 1 and 2 become station lanes 0 and 1.
			for (int channel=0; channel<8; channel++) {
				if (hasLane(channel)) {
					tmg.setDirectionLane(laneCount, tmgDirConfig[channel], tmgLaneConfig[channel]);
					laneCount++;
				}
			}
			return result;
		}
	}
}
