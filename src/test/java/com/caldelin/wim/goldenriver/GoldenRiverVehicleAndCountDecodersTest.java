package com.caldelin.wim.goldenriver;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The M210 hourly count file and the M500 (spreadsheet and ISF) and M720 per vehicle files. */
class GoldenRiverVehicleAndCountDecodersTest {

	@TempDir
	File dir;

	private static long time(int h, int mi, int s, int ms) {
		return TimeUtils.newCalendar(2023, 4, 17, h, mi, s, ms).getTimeInMillis();
	}

	/** One northbound lane, direction code 1. */
	private static TrafficMonitoringStation northLane() {
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(40, 1, 1, 5, 1);
		return site;
	}

	/** Seven "name,value," header lines, then "d/m/y h:m:s,count" rows from midnight. */
	@Test
	void m210HourlyCounts() throws Exception {
		File f = new File(dir, "1234_20230517.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Site,ABC,", "Location,Main Rd, Suburbia,", "Heading,North,", "Lane,1,", "Serial Number,1234,", "x", "y",
			"17/05/2023 0:00:00,12", "17/05/2023 1:00:00,8"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("grm210"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals("abc", site.getClientID().toLowerCase());
		assertEquals("Main Rd", site.getRoad());
		site.getPosition(0).setId(40);

		DecoderRun run = DecoderRun.run(decoder, site);
		assertEquals(2, run.tallies.size());
		assertEquals(time(1, 0, 0, 0), run.tallies.get(1).getTime());
		assertEquals(8, run.tallies.get(1).getVehCount());
		assertEquals(40, run.tallies.get(0).getLocId());
	}

	/** Rows with "h:m AM|PM" times: 1:00 PM is the hour from 13:00. */
	@Test
	void m210HourlyCountsWithAmPm() throws Exception {
		File f = new File(dir, "1234_20230517.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Site,ABC,", "Location,Main Rd, Suburbia,", "Heading,North,", "Lane,1,", "Serial Number,1234,", "x", "y",
			"17/05/2023 12:00 AM,12", "17/05/2023 1:00 PM,8"));
		DecoderRun run = DecoderRun.run("grm210", null, f, northLane());
		assertEquals(2, run.tallies.size());
		assertEquals(time(13, 0, 0, 0), run.tallies.get(1).getTime());
		assertEquals(8, run.tallies.get(1).getVehCount());
	}

	/** Vehicle rows from row 4: number, d/m/y, time, hundredths, speed, length, direction, category. */
	@Test
	void m500SpreadsheetVehicles() throws Exception {
		File f = DecoderRun.workbook(new File(dir, "ABC_20230517_DN.xlsx"), "Data", "M500", "", "No|Date|Time",
			"1|17/05/2023|08:12:34|42|97|4.5|N|2|1|1",
			"2|17/05/2023|08:13:00|0|60|12.0|N|3|1|2",
			"Stop");
		DecoderRun run = DecoderRun.run("grm500x", null, f, northLane());
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(8, 12, 34, 420), veh.getTime());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(4.5, veh.getLength(), 1e-9);
		assertEquals(2, veh.getVehicleClass());
		assertEquals(40, veh.getLocId());
	}

	/**
	 * 24 header lines (hour, day and month on the first, the year on the second), then records of
	 * hex speed and length (dm), hundredths, second, minute, hour, day and month; the class comes
	 * from the length.
	 */
	@Test
	void m500IsfVehicles() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("START     081705");
		lines.add("YEAR        2023");
		for (int i = 2; i < 24; i++) lines.add("");
		lines.add("612D423412081705");
		File f = new File(dir, "ABC_20230517_DN.ISF");
		Files.write(f.toPath(), lines);
		DecoderRun run = DecoderRun.run("grm500i", null, f, northLane());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(8, 12, 34, 420), veh.getTime());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(4.5, veh.getLength(), 1e-9);
		assertEquals(40, veh.getLocId());
	}

	/** The header date is the first vehicle's day and hour (spreadsheet) or the header lines' (ISF). */
	@Test
	void m500HeaderDate() throws Exception {
		File x = DecoderRun.workbook(new File(dir, "ABC_20230517_DN.xlsx"), "Data", "M500", "", "No|Date|Time",
			"1|17/05/2023|08:12:34|42|97|4.5|N|2|1|1");
		TrafficFileDecoder excel = DecoderRun.decoder(DecoderRun.info("grm500x"), null, x);
		assertEquals(time(8, 0, 0, 0), excel.getDate(x));
		assertEquals(time(8, 0, 0, 0), excel.getTabularMetaData(x).getCollectionDate());

		File isf = new File(dir, "ABC_20230517_DN.ISF");
		Files.write(isf.toPath(), Arrays.asList("START     081705", "YEAR        2023"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("grm500i"), null, isf);
		assertEquals(time(8, 0, 0, 0), decoder.getTabularMetaData(isf).getCollectionDate());
	}

	/** Column names on the first line, then one comma separated line per vehicle; lanes count from 0. */
	@Test
	void m720PerVehicleText() throws Exception {
		File f = new File(dir, "AB081705_PV.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Date,Time,Lane,Speed,Length,Class",
			"20230517,081234.42,1,97.5,4.5,2",
			"20230517,081300.00,0,60,12.0,5"));
		DecoderRun run = DecoderRun.run("grm720c", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(8, 12, 34, 420), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(2, veh.getVehicleClass());
		assertEquals(10, run.vehicles.get(1).getLocId());
	}
}
