/*
 * Decodes a one-line regular-interval file with the "udreg" decoder and checks that its three
 * six-character volume fields become three hourly tallies that start at the line's time.
 */
package com.caldelin.wim.unidata;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniDataProducerTest {

	@TempDir
	File dir;

	/** A header naming the channel, then lines of a start time and hourly volumes in six-character fields, as UniDataConsumer writes them. */
	@Test
	void hourlyVolumesInSixCharacterFields() throws Exception {
		File f = new File(dir, "regular.txt");
		Files.write(f.toPath(), Arrays.asList(
			"*BEGIN  1       10   5   60",
			"230517 0800" + String.format("%6d%6d%6d", 12, 345, 7),
			"*END    1       10   5   60"));

		DecoderRun run = DecoderRun.run("udreg", null, f, DecoderRun.station(1));
		assertEquals(3, run.tallies.size());
		assertEquals(345, run.tallies.get(1).getVehCount());
		assertEquals(7, run.tallies.get(2).getVehCount());
		// The third volume is two hours after 08:00, so its tally falls at 10:00.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 10, 0, 0, 0).getTimeInMillis(), run.tallies.get(2).getTime());
		assertEquals(10, run.tallies.get(2).getLocId());
	}
}
