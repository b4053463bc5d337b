package com.wellalin.traffic.codecs.logiroad;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.NoVehicleClassification;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogiroadTextDecoderTest {

	/**
	 * An origin-destination export, one block per vehicle category: each position takes the counts
	 * from the leg it comes from to the leg it goes to, by category, in quarter hours. The decoder
	 * is the registry's; its file is loaded and tallied as doProduce does, with the classifier the
	 * service would give the station.
	 */
	@Test
	void originDestinationCountsGoToThePositionsOfTheirMovement(@TempDir File dir) throws Exception {
		File f = new File(dir, "junction.txt");
		// Columns are S1 and S5 and rows are D1 and D5; the test expects the trailing tab after S5
		// in the first header to be passed over.
		Files.writeString(f.toPath(),
			"Vehicle category : Car\n07:00 - 07:15\nExit\tS1\tS5\t\nD1\t3\t4\nD5\t2\t6\n07:15 - 07:30\nExit\tS1\tS5\nD1\t0\t5\n"
			+ "Vehicle category : Lorry\n07:00 - 07:15\nExit\tS1\tS5\nD1\t0\t1\nD5\t0\t0\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// Position 11 takes the column S5, row D1 cells: cars 4 and 5, lorry 1.
		station.addPosition(11, 1, 1, 1, 5);
		// Position 12 takes the column S1, row D5 cell: 2 cars.
		station.addPosition(12, 2, 2, 5, 1);
		LogiroadTextDecoder decoder = (LogiroadTextDecoder) DecoderHarness.info("logiroad_txt").createDecoder();

		List<HourlyTallyRecord> hours = decoder.loadFile(f).tmd.toTallies(station, new NoVehicleClassification());

		// Both quarters lie in the 07:00 hour, so there is a single hourly record.
		assertEquals(1, hours.size());
		HourlyTallyRecord.HourlyChannelTally southbound = hours.get(0).getHourlyChannelTally(1);
		assertEquals(11, southbound.getLocId());
		WimnetTally hour = southbound.getHourlySummary();
		assertEquals(10, hour.getVehCount());
		// Car counts go to class 0 and Lorry counts to class 1: 9 and 1 of the 10.
		assertEquals(9, hour.getVehClassCount(0));
		assertEquals(1, hour.getVehClassCount(1));
		// Each quarter holds 5: 4 cars plus 1 lorry, then 5 cars.
		assertEquals(5, southbound.getSubperiod(0).getVehCount());
		assertEquals(5, southbound.getSubperiod(1).getVehCount());
		assertEquals(2, hours.get(0).getHourlyChannelTally(2).getHourlySummary().getVehCount());
	}
}
