/*
 * Tests ISS decoders through a harness. RTMS statistics files are decoded against a station into
 * hourly tallies per zone, checking volume sums, class counts, volume-weighted speed, mph input
 * and mean occupancy. An Autoscope CSV export is split into one file per detector, and the
 * quarter-hour tallies are read back.
 */
package com.wellalin.traffic.codecs.iss;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ISSDecodersTest {

	/**
	 * Pads the label to 31 characters, so the values of every zone line start at the same column.
	 */
	private static String zoneLine(String label, String values) {
		return String.format("%-31s", label) + values + "\n";
	}

	/**
	 * An RTMS statistics file: station header, then timed messages of per-zone volume, mid-size
	 * and speed lines; the zones' tallies land on the station's positions for their channels.
	 */
	@Test
	void rtmsStatMessagesBecomeHourlyTalliesPerZone(@TempDir File dir) throws Exception {
		File f = new File(dir, "HF2178n.txt");
		Files.writeString(f.toPath(),
			"RTMS STATISTICS FILE STATION ID. HF2178n\n SPEED IN KPH.\nSTA 1--STA 2\n"
			+ "05 03 2024 10:15:00\n"
			+ zoneLine("                     VOLUME", "12 30 0 0 0 0 0 0")
			+ zoneLine("                 MID SIZE 1", "2 5 0 0 0 0 0 0")
			+ zoneLine("                SIDEFRD SPD", "60 90 0 0 0 0 0 0")
			+ "05 03 2024 10:20:00\n"
			+ zoneLine("                     VOLUME", "8 10 0 0 0 0 0 0")
			+ zoneLine("                SIDEFRD SPD", "70 70 0 0 0 0 0 0")
			+ "05 03 2024 10:25:00\n");
		// Zone 1 lands on location 10 and zone 2 on 20, the positions added with 1 and 2 after
		// their ids.
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(10, 1, 1, 0, 0);
		station.addPosition(20, 2, 2, 0, 0);

		DecoderHarness.Decoded out = DecoderHarness.decode("rtms_stat", f, null, station);

		// The 10:15 and 10:20 messages both fall in hour 10, so each zone gets one tally.
		assertEquals(2, out.tallies.size());
		// The expected calendar takes month 2 for the file's 03.
		long hour = TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis();
		WimnetTally zone1 = out.tallies.get(0);
		assertEquals(hour, zone1.getTime());
		assertEquals(10, zone1.getLocId());
		// Volume 12 + 8 = 20.
		assertEquals(20, zone1.getVehCount());
		// Only the first message has a MID SIZE 1 line, and its 2 vehicles count as class 2; the
		// other 18 go to class 1.
		assertEquals(18, zone1.getVehClassCount(1));
		assertEquals(2, zone1.getVehClassCount(2));
		// Speeds are weighted by volume: (12 × 60 + 8 × 70) / 20 = 64.
		assertEquals((12 * 60 + 8 * 70) / 20.0, zone1.getAvgSpeed(), 1e-9);
		WimnetTally zone2 = out.tallies.get(1);
		assertEquals(20, zone2.getLocId());
		// Zone 2: 30 + 10 = 40.
		assertEquals(40, zone2.getVehCount());
	}

	/**
	 * An MPH file, its speed line ruled with dashes, whose last message runs to the end of the
	 * file: that message counts too, and its speeds are read in miles an hour.
	 */
	@Test
	void rtmsLastMessageOfAnMphFileCounts(@TempDir File dir) throws Exception {
		File f = new File(dir, "HF2178n.txt");
		Files.writeString(f.toPath(),
			"RTMS STATISTICS FILE STATION ID. HF2178n\n SPEED IN MPH-------------------------\nSTA 1--STA 2\n"
			+ "05 03 2024 10:15:00\n"
			+ zoneLine("                     VOLUME", "12 30 0 0 0 0 0 0")
			+ zoneLine("                SIDEFRD SPD", "50 50 0 0 0 0 0 0")
			+ "05 03 2024 10:20:00\n"
			+ zoneLine("                     VOLUME", "8 10 0 0 0 0 0 0")
			+ zoneLine("                SIDEFRD SPD", "50 50 0 0 0 0 0 0"));
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(10, 1, 1, 0, 0);
		station.addPosition(20, 2, 2, 0, 0);

		DecoderHarness.Decoded out = DecoderHarness.decode("rtms_stat", f, null, station);

		assertEquals(2, out.tallies.size());
		WimnetTally zone1 = out.tallies.get(0);
		// The last message ends with the file, not a timestamp, yet 12 + 8 = 20 still counts.
		assertEquals(20, zone1.getVehCount());
		// 50 mph converted to metric, within 0.5.
		assertEquals(EnumSpeedUnit.mph.toMetric(50), zone1.getAvgSpeed(), 0.5);
		assertEquals(40, out.tallies.get(1).getVehCount());
	}

	/**
	 * Two messages of one hour with 10 and 20 percent occupancy in zone 1: the hour's average
	 * occupancy is their mean.
	 */
	@Test
	void rtmsHourlyOccupancyIsTheMessagesAverage(@TempDir File dir) throws Exception {
		File f = new File(dir, "HF2178n.txt");
		Files.writeString(f.toPath(),
			"RTMS STATISTICS FILE STATION ID. HF2178n\n SPEED IN KPH.\nSTA 1--STA 2\n"
			+ "05 03 2024 10:15:00\n"
			+ zoneLine("                     VOLUME", "12 0 0 0 0 0 0 0")
			+ zoneLine("                  OCCUPANCY", "10.0 0 0 0 0 0 0 0")
			+ "05 03 2024 10:20:00\n"
			+ zoneLine("                     VOLUME", "8 0 0 0 0 0 0 0")
			+ zoneLine("                  OCCUPANCY", "20.0 0 0 0 0 0 0 0"));
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(10, 1, 1, 0, 0);

		DecoderHarness.Decoded out = DecoderHarness.decode("rtms_stat", f, null, station);

		// The plain mean is (10 + 20) / 2 = 15; weighting by volumes 12 and 8 would give 14.
		assertEquals(15.0, out.tallies.get(0).getAvgOccupancyPct(), 1e-6);
	}

	private static String autoscopeRow(int detector, String time, int volume, int a, int b) {
		// Volume appears twice, once times four; a and b are the counts that land in countsLength
		// 1 and 2.
		return "N/A,831," + detector + ",Eastbound,10/26/2014," + time + ",Normal,900," + (volume * 4) + "," + volume
			+ ",44.5," + a + "," + b + ",0,0,0,3.5,12.5,C,43.0,0.3,5.0\n";
	}

	/**
	 * An Autoscope export of two detectors at 15 minute intervals is split into a file per
	 * detector; each row is the quarter hour that ends at its time.
	 */
	@Test
	void autoscopeExportSplitsIntoAFilePerDetector(@TempDir File dir) throws Exception {
		File f = new File(dir, "autoscope.csv");
		Files.writeString(f.toPath(),
			"CPU_Identifier,Autoscope_Description,Detector_ID,Detector_Title,Date,Time,...\n"
			+ autoscopeRow(2, "2:45:00 PM", 60, 50, 8)
			+ autoscopeRow(3, "2:45:00 PM", 20, 20, 0)
			+ autoscopeRow(2, "3:00:00 PM", 40, 30, 6)
			+ autoscopeRow(3, "3:00:00 PM", 10, 9, 1));

		// The split files go to a split folder beside the input.
		DecoderHarness.split("iss_auto_split", f, null);

		File[] written = new File(dir, "split").listFiles();
		assertEquals(2, written.length);
		// Sorting by path is expected to put detector 2's file first.
		Arrays.sort(written);
		RawTrafficData detector2 = RawTrafficDataFileTXTDecoder.loadFromFile(written[0], true);
		assertEquals(2, detector2.numberOfTallies());
		VehicleTallyRec first = detector2.getFirstTally();
		// The 2:45 PM row ends the third quarter of hour 14, so its tally is at 14:00 with sub
		// period 3; month 9 is October.
		assertEquals(TimeUtils.newCalendar(2014, 9, 26, 14, 0, 0, 0).getTimeInMillis(), first.getTime());
		assertEquals(3, first.getHourlySubPeriod());
		// totalMotorized is the row's volume of 60, not the fourfold figure.
		assertEquals(60, first.trafficmonitoring.totalMotorized);
		assertEquals(50, first.countsLength[1]);
		assertEquals(8, first.countsLength[2]);
		// 60 − 50 − 8 = 2 left over go in the first vehicle type count.
		assertEquals(2, first.countsVehType.getInt(0));
		// The 3:00 PM row closes the fourth quarter of hour 14, so it stays in that hour as sub
		// period 4.
		assertEquals(4, detector2.getLastTally().getHourlySubPeriod());
		assertEquals(40, detector2.getLastTally().trafficmonitoring.totalMotorized);
	}
}
