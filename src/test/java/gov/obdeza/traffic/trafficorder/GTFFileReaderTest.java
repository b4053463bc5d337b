/*
 * Writes a GTF file of five northbound 15-minute intervals and decodes it with "rtagtf" onto a
 * one-position station. It checks that two hourly tallies result.
 */
package gov.obdeza.traffic.trafficorder;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GTFFileReaderTest {

	@TempDir
	File dir;

	/** Quarter hours from 08:00 to 09:15, northbound: the hour from 09:00 is the last one. */
	@Test
	void lastHourIsKept() throws Exception {
		File f = new File(dir, "count.gtf");
		Files.write(f.toPath(), Arrays.asList("[HEADER]", "SITE=12.345", "DIRN=N", "INTERVAL=15", "QUANTUM=VEHICLES", "DATA BEGINS",
			"20230517,08:15,I,O,5", "20230517,08:30,I,O,5", "20230517,08:45,I,O,5", "20230517,09:00,I,O,5",
			"20230517,09:15,I,O,7", "DATA ENDS"));
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(10, 1, 1, 0, 1);
		DecoderRun run = DecoderRun.run("rtagtf", null, f, site);
		// Intervals are stamped at their end: 08:15 to 09:00 (4 × 5 = 20) form the 08 hour, and
		// 09:15 alone forms the 09 hour, giving 7.
		assertEquals(2, run.tallies.size());
		assertEquals(7, run.tallies.get(1).getVehCount());
	}
}
