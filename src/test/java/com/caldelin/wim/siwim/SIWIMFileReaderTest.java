/*
 * Decodes one tab separated bridge weighing line with the "siwim" decoder for a two-channel
 * station and checks the unit conversions applied to the resulting vehicle.
 */
package com.caldelin.wim.siwim;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SIWIMFileReaderTest {

	@TempDir
	File dir;

	/**
	 * Tab separated: time, offset, site, session, warnings, lane, speed (m/s), axles, class, group
	 * configuration, gross and axle loads (kN), wheelbase, spacings (m), temperature.
	 */
	@Test
	void bridgeWeighingRecord() throws Exception {
		File f = new File(dir, "siwim.txt");
		Files.write(f.toPath(), Arrays.asList(String.join("\t",
			"2023-05-17 08:12:34.567", "0", "SITE1", "S1", "0", "2", "25.0", "2", "113",
			"11", "127.53", "52.974", "74.556", "4.3", "4.3", "21.0")));
		DecoderRun run = DecoderRun.run("siwim", null, f, DecoderRun.station(2));
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis(), veh.getTime());
		// Lane 2 is expected to map to location id 11.
		assertEquals(11, veh.getLocId());
		// The speed of 25.0 m/s times 3.6 gives 90.0 km/h.
		assertEquals(90.0, veh.getSpeed(), 1e-9);
		// The first axle load of 52.974 kN divided by 9.81 gives 5.4 tonnes.
		assertEquals(5.4, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(113, veh.getVehicleClass());
	}
}
