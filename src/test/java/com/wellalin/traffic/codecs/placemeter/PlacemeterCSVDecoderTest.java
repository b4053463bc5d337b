package com.wellalin.traffic.codecs.placemeter;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacemeterCSVDecoderTest {

	/**
	 * Quarter-hour rows add into hourly tallies, one channel per location column; each quarter
	 * also goes on as its subperiod, and a row with an "NA" count is dropped.
	 */
	@Test
	void quarterHourRowsAddIntoHourlyTalliesPerLocation(@TempDir File dir) throws Exception {
		File f = new File(dir, "placemeter.csv");
		String zone = "America/New_York,-05:00,";
		Files.writeString(f.toPath(), "Time zone,Time zone offset,Time period start,Time period end,Door A,Door B\n"
			+ zone + "2024-03-05 10:00:00,2024-03-05 10:15:00,4,1\n"
			+ zone + "2024-03-05 10:30:00,2024-03-05 10:45:00,3,0\n"
			+ zone + "2024-03-05 11:00:00,2024-03-05 11:15:00,NA,2\n");

		// The 11:00 row is dropped whole, Door B's 2 with it, so only the 10:00 hour remains: two
		// locations × (one hour + four quarters) = 10 tallies.
		List<WimnetTally> tallies = DecoderHarness.decode("placemeter_csv1", f, null, new TrafficMonitoringStation(2)).tallies;

		// per location: the hour, then its four quarters
		assertEquals(10, tallies.size());
		WimnetTally doorA = tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), doorA.getTime());
		// Door A's hour adds its quarters: 4 + 3 = 7.
		assertEquals(7, doorA.getVehCount());
		assertEquals(0, doorA.getLocId());
		assertEquals(4, tallies.get(1).getVehCount());
		// No row covers 10:15, so that quarter is 0.
		assertEquals(0, tallies.get(2).getVehCount());
		assertEquals(3, tallies.get(3).getVehCount());
		// Quarters are numbered from 1, so 10:30 is subperiod 3.
		assertEquals(3, tallies.get(3).getSubperiod());
		assertEquals(1, tallies.get(5).getVehCount());
		assertEquals(1, tallies.get(5).getLocId());
	}
}
