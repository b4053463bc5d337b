package com.caldelin.wim.flir;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Traficon camera CSV: the folder names the station and lanes, and the rows are summed per zone
 * and hour.
 */
class TraficonCameraDecoderTest {

	@TempDir
	File dir;

	/**
	 * The folder "Data123 L 1 L 2" names the station and its two lanes; the semicolon separated
	 * rows (time, zone, headway, concentration, occupancy, confidence, class, vehicles, gap, speed)
	 * are summed into hourly tallies per zone.
	 */
	@Test
	void zoneCountsIntoHourlyTallies() throws Exception {
		File folder = new File(dir, "Data123 L 1 L 2");
		folder.mkdirs();
		File f = new File(folder, "Data_20230517.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Time;Zone;Headway;Concentration;Occupancy;Confidence;Class;Vehicles;Gap;Speed",
			"17/05/2023 08:15:00;1;2;0;5;90;2;6;3;80",
			"17/05/2023 08:15:00;2;2;0;5;90;2;4;3;70",
			"17/05/2023 08:30:00;1;2;0;5;90;2;5;3;80"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("flir_tfc_csv"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals("123", site.getClientID());
		assertEquals(2, site.size());

		// Runs on a plain two-position station with locations 10 and 11; zone 1 maps to 10.
		DecoderRun run = DecoderRun.run(decoder, DecoderRun.station(2));
		WimnetTally zone1 = null;
		// Only the hourly tally is checked; sub-period tallies are skipped.
		for (WimnetTally t : run.tallies)
			if (!t.isSubPeriod() && t.getLocId() == 10) zone1 = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), zone1.getTime());
		// Zone 1 rows at 08:15 and 08:30 sum to 6 + 5 = 11 in the hour from 08:00; the 4 of zone 2
		// go to location 11.
		assertEquals(11, zone1.getVehCount());
	}
}
