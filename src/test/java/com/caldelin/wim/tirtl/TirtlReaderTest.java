package com.caldelin.wim.tirtl;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TirtlReaderTest {

	@TempDir
	File dir;

	/**
	 * Date, time, lane, speed, axles, length, class and class name; the optional last field holds
	 * the time in microseconds and, per axle, the spacing (mm) and a status.
	 */
	@Test
	void vehiclesWithAndWithoutAxleDetail() throws Exception {
		long time = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis();
		File f = new File(dir, "tirtl.csv");
		Files.write(f.toPath(), Arrays.asList(
			"17/05/2023,8:12:34,2,97.5,2,12.5,6,TRUCK," + time + "000 (0) 4300 (0)",
			"17/05/2023,8:13:00,1,60,2,4.5,1,CAR"));
		DecoderRun run = DecoderRun.run("tirtl", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time, veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(6, veh.getVehicleClass());
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
		Vehicle car = run.vehicles.get(1);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 13, 0, 0).getTimeInMillis(), car.getTime());
		assertEquals(10, car.getLocId());
	}

	/**
	 * TCF: the vehicle list gives the record format (seconds since 1970, lane, speed, axles,
	 * class, then per axle the spacing in mm) and its text block one quoted record a line.
	 */
	@Test
	void tcfVehicleListInItsOwnFormat() throws Exception {
		File f = new File(dir, "site.tcf");
		Files.write(f.toPath(), Arrays.asList(
			"vehicle_list {",
			"format = \"%T,%l,%v,%a,%c,%'[%x][,]\";",
			"text {",
			"\"1684311154.5,2,97.5,2,9,(4300)\"",
			"}",
			"}"));
		Vehicle veh = DecoderRun.run("tirtltcf", null, f, DecoderRun.station(2)).vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 500).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(9, veh.getVehicleClass());
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/**
	 * TCF: a specifier that names its field in braces and also gives a type character reads the
	 * named field, here the lane.
	 */
	@Test
	void tcfBracedFieldNameWinsOverTheTypeCharacter() throws Exception {
		File f = new File(dir, "site.tcf");
		Files.write(f.toPath(), Arrays.asList(
			"vehicle_list {",
			"format = \"%T,%{LANE}s,%v\";",
			"text {",
			"\"1684311154.5,2,97.5\"",
			"}",
			"}"));
		Vehicle veh = DecoderRun.run("tirtltcf", null, f, DecoderRun.station(2)).vehicles.get(0);
		assertEquals(11, veh.getLocId());
	}
}
