package com.caldelin.wim.hitrac;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hi-Trac 100 binary: an INF file (date, lanes, axles and name of each class, the storage code of
 * each lane) lists the hourly files beside it, named by the INF date and the hour.
 */
class HiTracBinDecoderTest {

	@TempDir
	File dir;

	/**
	 * Lane 2 stores speed, length, weights and 1 cm spacings. The hour file of 08:00 holds one
	 * vehicle of class 5 (2 axles): status, lane and tenths, minute, second, then the stored fields.
	 */
	@Test
	void infAndHourFileVehicle() throws Exception {
		// Little-endian; the buffer is larger than what is put, so the rest stays zero.
		ByteBuffer inf = ByteBuffer.allocate(8 + 4 + 110 * 10 + 8 * 6 + 4 + 8 * 42).order(ByteOrder.LITTLE_ENDIAN);
		// The INF date, ddMMyyyy, also names the hour files.
		inf.put("17052023".getBytes(StandardCharsets.US_ASCII));
		inf.putShort((short) 1).putShort((short) 2);
		// Only class 5 has axles, 2 of them, and its name "5" is padded with NUL to 8 bytes.
		for (int c = 0; c < 110; c++)
			inf.putShort((short) (c == 5 ? 2 : 0));
		for (int c = 0; c < 110; c++)
			inf.put((c == 5 ? "5\0\0\0\0\0\0\0" : "\0\0\0\0\0\0\0\0").getBytes(StandardCharsets.US_ASCII));
		// Only lane index 1, lane 2, gets a storage code; the other lanes store nothing.
		for (int lane = 0; lane < 8; lane++)
			inf.putShort((short) (lane == 1 ? 32 | 8 | 4 | 2 | 512 : 0));
		Files.write(new File(dir, "Site May 17 2023.INF").toPath(), inf.array());
		// The hour file name is the INF date followed by the hour, 1705202308.
		Files.write(new File(dir, "1705202308").toPath(),
			new byte[] { 5, 0x31, 0x40 | 12, 34, 97, 125, 54, 78, (byte) 0xAE, 0x01 });

		DecoderRun run = DecoderRun.run("hitrac100_bin", null, new File(dir, "Site May 17 2023.INF"), DecoderRun.station(2));
		// The errors go into the message so a failure shows what the decoder rejected.
		assertEquals(0, run.errors.size(), "" + run.errors);
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 300).getTimeInMillis(), v.getTime());
		// Lane 2 is location 11.
		assertEquals(11, v.getLocId());
		assertEquals(5, v.getVehicleClass());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(0.78, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}
}
