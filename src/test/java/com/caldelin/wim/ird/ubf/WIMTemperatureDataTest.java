/*
 * Checks that reading one temperature record from a four byte file keeps its packed time as the
 * record's time of day in milliseconds.
 */
package com.caldelin.wim.ird.ubf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WIMTemperatureDataTest {

	@TempDir
	File dir;

	/** The packed time 0x6A40 (little-endian) is 13:18, followed by the two temperature bytes. */
	@Test
	void readKeepsRecordTime() throws Exception {
		File f = new File(dir, "temp.bin");
		Files.write(f.toPath(), new byte[] { 0x40, 0x6A, 21, -3 });
		WIMTemperatureData rec = new WIMTemperatureData();
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			rec.read(raf, null);
		}
		// The expected value has no date part: 13 hours plus 18 minutes, in milliseconds.
		assertEquals(13 * TimeUtils.MSEC_IN_HOUR + 18 * TimeUtils.MSEC_IN_MINUTE, rec.getTime());
	}
}
