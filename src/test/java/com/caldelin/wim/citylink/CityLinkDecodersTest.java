/*
 * Tests the CityLink decoders through DecoderRun. The "citylink" decoder reads a CSV file of one
 * header line and one line per vehicle, and the test checks the vehicles and tallies that reach
 * the sink. The "citylinksplit" splitter is made straight from its registry entry and writes a
 * multi-station file into a folder it names itself.
 */
package com.caldelin.wim.citylink;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CityLink WIMS vehicle files and the splitter of a file holding several stations. */
class CityLinkDecodersTest {

	@TempDir
	File dir;

	/**
	 * Both tests use this line: the decoder reads it as the column header, and the splitter copies
	 * it to the top of each output file.
	 */
	private static final String HEADER = "station_id,departure_timestamp,lane_logical,speed,length,class,vehicle_weight,axle_count,"
		+ "weight_axle1,weight_axle1_s2,axle_spacing1,weight_axle2,weight_axle2_s2,temperature_s1";

	/** Trucks (classes 3 to 12) are passed on as vehicles; every vehicle counts in the hourly tallies. */
	@Test
	void wimsVehiclesAndHourlyTallies() throws Exception {
		File f = new File(dir, "wims.csv");
		Files.write(f.toPath(), Arrays.asList(HEADER,
			"7,2023-05-17 08:12:34,2,97,1250,9,30,2,3,3.5,430,5,5,294",
			"7,2023-05-17 08:20:00,1,60,450,1,2,2,1,0,250,1,0,0",
			"7,2023-05-17 09:05:00,1,60,450,1,2,2,1,0,250,1,0,0"));
		// station(2) gives lane 1 the id 10 and lane 2 the id 11, so the truck on lane 2 is
		// expected at 11.
		DecoderRun run = DecoderRun.run("citylink", null, f, DecoderRun.station(2));

		assertEquals(1, run.vehicles.size());
		Vehicle truck = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), truck.getTime());
		assertEquals(11, truck.getLocId());
		assertEquals(4.3, truck.getAxle(1).getSpacing(), 1e-9);
		assertEquals(21, truck.getTemperatureSurface());

		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		WimnetTally lane2 = null;
		for (WimnetTally t : run.tallies)
			if (t.getTime() == eight && t.getLocId() == 11) lane2 = t;
		// The 08:20 car is on lane 1 (id 10), so lane 2's 08:00 tally holds only the truck.
		assertEquals(1, lane2.getVehCount());
		assertEquals(1, lane2.getVehClassCount(9));
		// Only three lane-hours have vehicles, yet four tallies are expected.
		assertEquals(4, run.tallies.size());
	}

	/** Each station id of the first column gets a file of its own, headed by the input's header line. */
	@Test
	void splitterWritesOneFilePerStation() throws Exception {
		File f = new File(dir, "data.csv");
		Files.write(f.toPath(), Arrays.asList(HEADER, "7,a", "12,b", "7,c"));
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.info("citylinksplit").createDecoder();
		// The folder is created here because split writes into it.
		File out = splitter.getDestinationFolder(f);
		out.mkdirs();
		com.wellalin.traffic.WimnetProgressMeter.MeterCounter meter = com.wellalin.traffic.WimnetProgressMeter.createDummy(null).createCounter(5000);
		// Two distinct ids appear in the first column, 7 and 12.
		assertEquals(2, splitter.split(f, out, meter));
		// Each output file keeps the input's base name, with the station id as a three-digit
		// extension: 7 becomes "007".
		List<String> seven = Files.readAllLines(new File(out, "data.007").toPath());
		assertEquals(Arrays.asList(HEADER, "7,a", "7,c"), seven);
		assertTrue(new File(out, "data.012").exists());
	}
}
