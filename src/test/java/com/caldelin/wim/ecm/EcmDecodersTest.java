package com.caldelin.wim.ecm;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ECM Hestia files: the MEM vehicle file (16 header lines, then hex records of BCD bytes), the
 * daily statistical class count file, and the decompressed text vehicle file.
 */
class EcmDecodersTest {

	@TempDir
	File dir;

	private static long time(int y, int m, int d, int h, int mi, int s) {
		return TimeUtils.newCalendar(y, m - 1, d, h, mi, s, 0).getTimeInMillis();
	}

	/**
	 * Header: site line, acquisition date, MEMCLS 54 (axles on P1, lane, category), MEMPDS 12
	 * (total and axle weights on P1), MEMTPS 33 (date, time, speed, axle distances), lanes 1 and
	 * 2, metric units, MEMCPT 00 and MEMCOM 10 (month before day). The record: start 20, length
	 * 21 (low byte first), the BCD values month 05 day 17 year 23 08:12:34, 2 axles, lane 01,
	 * class 05, 97 km/h, 12.3 t, then per axle the distance (cm) and weight (100 kg), checksum,
	 * end 21. Lowercase letters stand for runs of zeros.
	 */
	@Test
	void memFileVehicle() throws Exception {
		File f = new File(dir, "23051701.MEM");
		Files.write(f.toPath(), Arrays.asList(
			"Site 123 Main road",
			"", "", "",
			"05/17/23  10:00:00",
			"54 12 33",
			"03",
			" 1 0",
			"",
			"05/17/23  08:12:34",
			"05/17/23  08:12:34",
			"00 10",
			"00",
			"0000 0000 0000 0000 0000 0000 0000 0000",
			"00000001",
			"",
			"201500 051723081234 020105 9700 2301 d45b 3004 7800 0021"));
		DecoderRun run = DecoderRun.run("ecm_b", null, f, DecoderRun.station(2));

		assertEquals(0, run.errors.size(), "" + run.errors);
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(2023, 5, 17, 8, 12, 34), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(5, veh.getVehicleClass());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(12.3, veh.grossMass(), 1e-9);
		assertEquals(4.5, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, veh.getAxle(1).getMass(), 1e-9);
	}

	/**
	 * Statistical file of 17 May 2023 for lanes 0 and 1: two lines of seven class counts per lane
	 * and hour; at 08:00 lane 0 has 3 of class 2 and lane 1 has 2 of class 9.
	 */
	@Test
	void statisticalFileHourlyClassCounts() throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"Main road", "V1.0, 11 0  00", "00 01 00 00 00 00 00 00", "", "", "", "", "",
			"0012 0034 23 05 17 23 59 00"));
		String zeros = "0,0,0,0,0,0,0,";
		for (int hr = 0; hr < 24; hr++) {
			lines.add(hr == 8 ? "0,3,0,0,0,0,0," : zeros);
			lines.add(zeros);
			lines.add(zeros);
			lines.add(hr == 8 ? "0,2,0,0,0,0,0," : zeros);
		}
		File f = new File(dir, "F1220517.034");
		Files.write(f.toPath(), lines);

		assertEquals("34", DecoderRun.decoder(DecoderRun.info("ecm_s"), null, f).createStation(f).getClientID());
		DecoderRun run = DecoderRun.run("ecm_s", "-M", f, DecoderRun.station(2));
		long eight = time(2023, 5, 17, 8, 0, 0);
		WimnetTally lane0 = null;
		WimnetTally lane1 = null;
		for (WimnetTally t : run.tallies) {
			if (t.getTime() == eight && t.getLocId() == 10) lane0 = t;
			if (t.getTime() == eight && t.getLocId() == 11) lane1 = t;
		}
		assertEquals(3, lane0.getVehCount());
		assertEquals(3, lane0.getVehClassCount(2));
		assertEquals(2, lane1.getVehClassCount(9));
	}

	/**
	 * Decompressed file: name, the field ids of the MEM schema, the field names, then one line of
	 * values per vehicle (US customary: mph, hundredths of a foot).
	 */
	private File decompressed(String name, String... vehicles) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("Main road", "",
			"110 100 120 130 140 150 410 510 700 900 1110 2100 2110", "",
			"MO DA YE HO MI SE A1 LN CA SPEE TWT1 DTB1 WT11", ""));
		lines.addAll(Arrays.asList(vehicles));
		File f = new File(dir, name);
		Files.write(f.toPath(), lines);
		return f;
	}

	@Test
	void decompressedTextVehicles() throws Exception {
		File f = decompressed("23051701.DEC", "05 17 23 08 12 34 2 1 5 60 100 0 45 1000 78",
			"05 17 23 08 13 00 2 0 2 50 30 0 10 900 10");

		DecoderRun run = DecoderRun.run("ecm_d", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(2023, 5, 17, 8, 12, 34), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(96.56064, veh.getSpeed(), 1e-6);
		assertEquals(3.048, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(10, run.vehicles.get(1).getLocId());
	}

	/**
	 * A decompressed file whose first vehicle is on 30 December finds the STAT file downloaded on
	 * 2 January that covers 31 December (2 days since collection).
	 */
	@Test
	void wimFileFindsStatFileDownloadedAfterNewYear() throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"Main road", "V1.0, 11 0  00", "00 01 00 00 00 00 00 00", "", "", "", "", "",
			"0012 0034 23 12 31 23 59 00"));
		for (int hr = 0; hr < 24 * 4; hr++) {
			lines.add("0,0,0,0,0,0,0,");
		}
		Files.write(new File(dir, "F1220102.034").toPath(), lines);
		File f = decompressed("23123001.DEC", "12 30 23 08 12 34 2 1 5 60 100 0 45 1000 78");

		assertEquals("34", DecoderRun.decoder(DecoderRun.info("ecm_t"), null, f).createStation(f).getClientID());
	}

	/**
	 * With the switch 'Generate errors if STAT files are missing' off, a decompressed file with no
	 * STAT file beside it gets its station from the WIM file itself.
	 */
	@Test
	void wimFileWithoutStatFileLoadsWhenSwitchOff() throws Exception {
		File f = decompressed("23051701.DEC", "05 17 23 08 12 34 2 1 5 60 100 0 45 1000 78");

		TrafficMonitoringStation station = DecoderRun.decoder(DecoderRun.info("ecm_t"), "-F", f).createStation(f);
		assertEquals("1", station.getClientID());
		assertEquals("Main road", station.getDescription());
	}
}
