package com.caldelin.wim.redflex;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartCamFileReaderTest {

	@TempDir
	File dir;

	/**
	 * Event lines of one vehicle share its lane and count: the loop record (device PLP) gives the
	 * speed and length, each axle record the A/B readings (cm) of the spacing before it. The
	 * vehicles of each lane are handed on at the end of the file.
	 */
	@Test
	void eventsOfOneCountMakeOneVehicle() throws Exception {
		File f = new File(dir, "smartcam.csv");
		// Lines of lane 2, count 12 make one vehicle, timed by its first line (34.500), at loc id
		// 11. Lane 1 gives a second vehicle.
		Files.write(f.toPath(), Arrays.asList(
			"2023-05-17 08:12:34.500,src,thread,dev,lane=2 count=12: speed=97.5 length=1250 device=PLP",
			"2023-05-17 08:12:34.600,src,thread,dev,lane=2 count=12: axle-2 p1/p2=430/432 ",
			"2023-05-17 08:12:34.700,src,thread,dev,lane=2 count=12: axle-3 p1/p2=130/130 ",
			"2023-05-17 08:12:40.000,src,thread,dev,lane=1 count=13: axle-2 p1/p2=250/250 "));
		DecoderRun run = DecoderRun.run("rf_hh", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		// The lane 2 vehicle is picked by loc id rather than by position.
		Vehicle veh = run.vehicles.get(0).getLocId() == 11 ? run.vehicles.get(0) : run.vehicles.get(1);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 500).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(3, veh.numberOfAxles());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(12.5, veh.getLength(), 1e-9);
		// 4.31 m is the mean of 430 and 432 cm, and 1250 cm is 12.5 m. The three axles are the
		// first plus those of the axle-2 and axle-3 lines.
		assertEquals(4.31, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(1.3, veh.getAxle(2).getSpacing(), 1e-9);
	}
}
