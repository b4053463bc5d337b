/*
 * Tests two Wavetronix HD125 decoders. wxss125 turns a text export of interval lines into hourly
 * and quarter-hour tallies. wxss125xml splits an XML export into one traffic data file per sensor,
 * written to a split directory. The interval helper builds one text line per lane. The text test
 * keeps only lane 1's tallies and checks the hour's total, class counts and volume-weighted mean
 * speed against its quarters.
 */
package com.wellalin.traffic.codecs.wavetronix;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HD125DecodersTest {

	/**
	 * Fields in order: lane name, volume, a fixed 5.5, speed in mph, a fixed 65, two class counts,
	 * six zeros, 2.5 and 1.5, then the date, the start time and a 900 second interval.
	 */
	private static String interval(String lane, int volume, double mph, int c1, int c2, String time) {
		return lane + " " + volume + " 5.5 " + mph + " 65 " + c1 + " " + c2 + " 0 0 0 0 0 0 2.5 1.5 2024-03-05 " + time + " 900\n";
	}

	/**
	 * A text export of 15 minute intervals: each line of a block is a lane, in order the channels;
	 * the intervals of an hour fill its quarter hours and add up to the hour.
	 */
	@Test
	void textIntervalsAddUpToHourlyTalliesPerLane(@TempDir File dir) throws Exception {
		File f = new File(dir, "hd125.txt");
		// The # banner lines carry the date and the description; a blank line ends each interval's
		// block of lanes.
		Files.writeString(f.toPath(), "FileVersion=1.0\nFirmwareVersion=DSP: 1.2, Algo: 3.4\n#\n"
			+ "#                        DATE: March 05, 2024  ##\n"
			+ "#                        DESCRIPTION: WX125  ##\n"
			+ "##########\n"
			+ interval("Lane_01", 10, 50, 8, 2, "10:00:00") + interval("Lane_02", 4, 40, 4, 0, "10:00:00") + "\n"
			+ interval("Lane_01", 6, 60, 5, 1, "10:15:00") + interval("Lane_02", 2, 40, 2, 0, "10:15:00") + "\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("wxss125", f, null, new TrafficMonitoringStation(2));

		List<WimnetTally> lane1 = new ArrayList<WimnetTally>();
		for (WimnetTally t : out.tallies) {
			if (t.getLocId() == 0) lane1.add(t);
		}
		// Lane 1's hour tally comes first, then its quarters, so index 1 is 10:00 and index 2 is
		// 10:15.
		WimnetTally hour = lane1.get(0);
		assertFalse(hour.isSubPeriod());
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), hour.getTime());
		// The hour has 10 + 6 = 16 vehicles; class 1 gets 8 + 5 = 13 and class 2 gets 2 + 1 = 3.
		assertEquals(16, hour.getVehCount());
		assertEquals(13, hour.getVehClassCount(1));
		assertEquals(3, hour.getVehClassCount(2));
		// Speeds come in as mph and are read back in km/h: (10 × 50 + 6 × 60) × 1.609344 / 16 ≈
		// 86.5, checked to within 1.
		assertEquals((10 * 50 + 6 * 60) * 1.609344 / 16, hour.getAvgSpeed(), 1);
		assertEquals(10, lane1.get(1).getVehCount());
		assertEquals(6, lane1.get(2).getVehCount());
		assertEquals(5, lane1.get(2).getVehClassCount(1));
	}

	/**
	 * An XML export of several sensors is split into a file per sensor, named by the station in
	 * its address; each entry fills the quarter hour of its lane, its volume the sum of its classes.
	 */
	@Test
	void xmlExportSplitsIntoAFilePerSensor(@TempDir File dir) throws Exception {
		File f = new File(dir, "hd125.xml");
		Files.writeString(f.toPath(), "<cmddata TimestampLocation=\"start\" SensorCount=\"1\" RangeEndTime=\"e\" RangeStartTime=\"s\" CreationTime=\"c\">"
			+ "<Sensors><Sensor Address=\"10.0.0.1:10001 (ST9)\" Description=\"d\" Id=\"7\" Location=\"l\" SensorInterval=\"900\" Type=\"HD\" CustomId=\"c\">"
			+ "<DataList EntryCount=\"2\" DataInterval=\"900\">"
			+ "<Entry Timestamp=\"3/5/2024 10:15:00 AM\" LaneId=\"1\"><Volume>99</Volume><Speed>88.5</Speed><Occupancy>4.5</Occupancy>"
			+ "<Classifications><Class Name=\"C1\" Value=\"10\"/><Class Name=\"C2\" Value=\"2\"/></Classifications></Entry>"
			+ "<Entry Timestamp=\"3/5/2024 10:15:00 AM\" LaneId=\"2\"><Volume>7</Volume><Speed>70</Speed><Occupancy>2</Occupancy></Entry>"
			+ "</DataList></Sensor></Sensors></cmddata>");

		DecoderHarness.split("wxss125xml", f, null);

		File[] written = new File(dir, "split").listFiles();
		assertEquals(1, written.length);
		// The file is named after the station code ST9, which sits in brackets after the sensor's
		// address.
		assertTrue(written[0].getName().toLowerCase().startsWith("st9"), written[0].getName());
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(written[0], true);
		VehicleTallyRec lane1 = null, lane2 = null;
		for (VehicleTallyRec t : data.tallies()) {
			// Keeping only tallies with a nonzero total skips any other records written for the
			// same channel.
			if (t.trafficmonitoring.totalMotorized > 0 && t.channelID == 1) lane1 = t;
			if (t.trafficmonitoring.totalMotorized > 0 && t.channelID == 2) lane2 = t;
		}
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), lane1.getTime());
		// With timestamps at the start of each interval, a 10:15 entry falls in the second quarter
		// of the 10:00 hour.
		assertEquals(2, lane1.getHourlySubPeriod());
		// Lane 1's total is the sum of its classes, 10 + 2 = 12, not its Volume of 99; lane 2 has
		// no classes, so its total is its Volume, 7.
		assertEquals(12, lane1.trafficmonitoring.totalMotorized);
		assertEquals(7, lane2.trafficmonitoring.totalMotorized);
	}
}
