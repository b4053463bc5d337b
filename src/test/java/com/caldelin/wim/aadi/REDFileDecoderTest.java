package com.caldelin.wim.aadi;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The aadi_red decoder: a vehicle goes to the position whose lane matches the record's lane field.
 */
class REDFileDecoderTest {

	@TempDir
	File dir;

	/**
	 * Ten header lines, the lane names, descriptions and speed limits (tab separated), the column
	 * names, then "L" vehicle lines; the last four digits of the unit field are a status, the rest
	 * the class.
	 */
	@Test
	void tabSeparatedVehicleLines() throws Exception {
		File f = new File(dir, "site.red");
		Files.write(f.toPath(), Arrays.asList("site.red", "STATENS", "FARTSTAVLE", " EV ", "P", "DR7", "Datarec", "Info", "Date", "DATA",
			"Felt\t1\t2", "Fra\tA\tB", "Fart\t80\t80", "Type\tTid\tFelt",
			"L\t17.05.2023 08:12:34\t2\t97.5\t97\t12.5\t3.0\t0\t0\t20013\t1\t55\t0",
			"L\t17.05.2023 08:12:40\t1\t60\t60\t4.5\t1.0\t0\t0\t10000\t1\t56\t0"));
		DecoderRun run = DecoderRun.run("aadi_red", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(12.5, veh.getLength(), 1e-9);
		// Unit field 20013: dropping the last four digits (status 0013) leaves class 2.
		assertEquals(2, veh.getVehicleClass());
		// The second record is lane 1, so id 10; its unit field 10000 gives class 1 with status
		// 0000.
		assertEquals(10, run.vehicles.get(1).getLocId());
	}

	/** Lanes numbered 1 and 3, and an empty line after the vehicle lines. */
	@Test
	void gappedLaneNumbersAndEmptyLine() throws Exception {
		File f = new File(dir, "site.red");
		Files.write(f.toPath(), Arrays.asList("site.red", "STATENS", "FARTSTAVLE", " EV ", "P", "DR7", "Datarec", "Info", "Date", "DATA",
			"Felt\t1\t3", "Fra\tA\tB", "Fart\t80\t80", "Type\tTid\tFelt",
			"L\t17.05.2023 08:12:34\t3\t97.5\t97\t12.5\t3.0\t0\t0\t20013\t1\t55\t0",
			""));
		DecoderRun run = DecoderRun.run("aadi_red", null, f, DecoderRun.station(3));
		assertEquals(1, run.vehicles.size());
		// Lane 3 goes to the position of lane 3 (id 12), not to the second lane column; the
		// trailing empty line adds no vehicle.
		assertEquals(12, run.vehicles.get(0).getLocId());
	}
}
