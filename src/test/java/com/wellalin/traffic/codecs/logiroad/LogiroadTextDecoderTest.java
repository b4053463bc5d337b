package com.wellalin.traffic.codecs.logiroad;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.ClassifierService;
import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.NoVehicleClassification;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogiroadTextDecoderTest {

	/**
	 * An origin-destination export, one block per vehicle category: each position takes the counts
	 * from the leg it comes from to the leg it goes to, by category, in quarter hours.
	 */
	@Test
	void originDestinationCountsGoToThePositionsOfTheirMovement(@TempDir File dir) throws Exception {
		File f = new File(dir, "junction.txt");
		Files.writeString(f.toPath(),
			"Vehicle category : Car\n07:00 - 07:15\nExit\tS1\tS5\t\nD1\t3\t4\nD5\t2\t6\n07:15 - 07:30\nExit\tS1\tS5\nD1\t0\t5\n"
			+ "Vehicle category : Lorry\n07:00 - 07:15\nExit\tS1\tS5\nD1\t0\t1\nD5\t0\t0\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(11, 1, 1, 1, 5);
		station.addPosition(12, 2, 2, 5, 1);
		ClassifierService.install(new NoVehicleClassification());

		DecoderHarness.Decoded out = DecoderHarness.decode("logiroad_txt", f, null, station);

		WimnetTally southbound = null, northbound = null;
		for (WimnetTally t : out.tallies) {
			if (!t.isSubPeriod() && t.getLocId() == 11) southbound = t;
			if (!t.isSubPeriod() && t.getLocId() == 12) northbound = t;
		}
		assertEquals(10, southbound.getVehCount());
		assertEquals(9, southbound.getVehClassCount(0));
		assertEquals(1, southbound.getVehClassCount(1));
		assertEquals(2, northbound.getVehCount());
	}
}
