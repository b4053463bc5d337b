/*
 * Feeds small EcoCounter-style CSV exports to the "ecoc_a" decoder through DecoderRun and checks
 * the hourly tallies it emits. Each test writes the file into the temporary folder and builds a
 * station whose position ids the tallies must carry. It then scans run.tallies, skipping
 * sub-period tallies so that only the hour-level ones are checked.
 */
package com.caldelin.wim.ecocounter;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcoCounterDecoderTest {

	@TempDir
	File dir;

	/**
	 * Columns "direction token class" (a column without a class is not tallied), rows of 15 minute
	 * counts; tallies are bound by direction and lane purpose, and only motorized classes count as
	 * vehicles.
	 */
	@Test
	void quarterHourCountsByDirectionAndClass() throws Exception {
		File f = new File(dir, "eco.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Time,North x PED,South x OTH,North total",
			"5/17/2023 8:00,2,30,32",
			"5/17/2023 8:15,1,20,21"));
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		// Position 10 is later matched as the north tally and 11 as the south one, and both are
		// marked as main lanes.
		site.addPosition(10, 1, 1, 5, 1).setMainFrontRamp(LanePurpose.mainlane);
		site.addPosition(11, 2, 1, 1, 5).setMainFrontRamp(LanePurpose.mainlane);

		DecoderRun run = DecoderRun.run("ecoc_a", null, f, site);
		WimnetTally north = null;
		WimnetTally south = null;
		// Keeps the last hour-level tally of each position; with rows only in the 8:00 hour there
		// is one per position.
		for (WimnetTally t : run.tallies) {
			if (t.isSubPeriod()) continue;
			if (t.getLocId() == 10) north = t;
			if (t.getLocId() == 11) south = t;
		}
		// The month is zero based, so 4 is May, and both quarter-hour rows fold into the 8:00
		// hour.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), south.getTime());
		// South: 30 + 20 = 50 OTH counts, all in class 3 and all counted as vehicles.
		assertEquals(50, south.getVehCount());
		assertEquals(50, south.getVehClassCount(3));
		// North PED: 2 + 1 = 3 in class 1, yet 0 vehicles because pedestrians are not motorized;
		// the "North total" column adds nothing.
		assertEquals(3, north.getVehClassCount(1));
		assertEquals(0, north.getVehCount());
	}

	/** An export that starts mid-hour: its first rows make the tally of that hour. */
	@Test
	void exportStartingMidHour() throws Exception {
		File f = new File(dir, "eco.csv");
		Files.write(f.toPath(), Arrays.asList(
			"Time,South x OTH",
			"5/17/2023 8:30,20",
			"5/17/2023 8:45,10",
			"5/17/2023 9:00,5"));
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(11, 1, 1, 1, 5).setMainFrontRamp(LanePurpose.mainlane);

		DecoderRun run = DecoderRun.run("ecoc_a", null, f, site);
		WimnetTally first = null;
		for (WimnetTally t : run.tallies) {
			// Only the first hour-level tally is kept, because the 9:00 row starts a later one.
			if (!t.isSubPeriod() && first == null) first = t;
		}
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), first.getTime());
		// 20 + 10 from the 8:30 and 8:45 rows; the 9:00 count of 5 is not included.
		assertEquals(30, first.getVehCount());
	}
}
