/*
 * Checks three ETG decoders from the registry: one binary record format and two text formats. Each
 * runs through DecoderHarness.decode on a bare station of size 2. Each test writes a file into a
 * temp folder, decodes it, and compares the forwarded vehicles' time, speed, length, class and loc
 * id. In every test lane 1 is expected on loc id 0 and lane 2 on loc id 1.
 */
package com.wellalin.traffic.codecs.etg;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETGDecodersTest {

	/**
	 * Two 21-byte LVD records: message id, big-endian record id, yy mm dd hh mm ss, lane, speed,
	 * big-endian length (0.1 m) and headway, axle class, axles, loop class, speed error.
	 */
	@Test
	void lvdBinaryRecords(@TempDir File dir) throws Exception {
		// The two 21-byte records are copied back to back with nothing between them, so the
		// decoder has to step by the fixed record size.
		byte[] data = new byte[42];
		byte[][] recs = {
			{ (byte) 128, 0, 0, 1, 2, 24, 3, 5, 10, 15, 30, 1, 97, 0, 45, 0, 20, 2, 2, 3, 0 },
			{ (byte) 128, 0, 0, 1, 3, 24, 3, 5, 10, 16, 0, 2, (byte) 200, 0, (byte) 190, 1, 0, 9, 5, 4, 0 } };
		System.arraycopy(recs[0], 0, data, 0, 21);
		System.arraycopy(recs[1], 0, data, 21, 21);
		File f = new File(dir, "site.lvd");
		Files.write(f.toPath(), data);

		DecoderHarness.Decoded out = DecoderHarness.decode("etg_lvd", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle v = out.vehicles.get(0);
		// The record id bytes 0, 0, 1, 2, read big-endian, give 1 × 256 + 2 = 258.
		assertEquals(258, v.getId());
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), v.getTime());
		assertEquals(97.0, v.getSpeed(), 1e-9);
		// The length bytes 0, 45 are 45 tenths of a metre, which is 4.5.
		assertEquals(4.5, v.getLength(), 1e-9);
		assertEquals(2, v.getVehicleClass());
		assertEquals(0, v.getLocId());
		Vehicle w = out.vehicles.get(1);
		// A Java byte holding 200 is -56 when signed, so expecting 200.0 checks that the speed
		// byte is read unsigned.
		assertEquals(200.0, w.getSpeed(), 1e-9);
		// The length bytes 0, 190 give 190 tenths, 19.0; the low byte 190 also has to be read
		// unsigned.
		assertEquals(19.0, w.getLength(), 1e-9);
		// Five axles come from the axle-count byte, not from the axle class byte 9 just before it.
		assertEquals(5, w.numberOfAxles());
		assertEquals(1, w.getLocId());
	}

	/**
	 * A server card file: header sections, then DATA rows of the loop (8 fields) and axle (PVD)
	 * kinds; a negative speed marks a reversing vehicle.
	 */
	@Test
	void serverCardDataRows(@TempDir File dir) throws Exception {
		File f = new File(dir, "SITE7_20240305_100000+1000.csv");
		Files.writeString(f.toPath(),
			"[INSTALLATION]\nSITE=SITE7\nLOG_START_TIME=2024-03-05 10:00:00+10:00\n"
			+ "[STATUS]\nLOOP=GG\n"
			+ "[DATA]\nRECORD_ID,TIME,...\n"
			+ "11,2024-03-05 10:15:30+10:00,1,-57,48,30,2,1\n"
			+ "12,2024-03-05 10:16:00+10:00,2,88,125,40,0,3,2,2,1,11,0,4300\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("etg_scf", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle loop = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), loop.getTime());
		// The first data row's speed is -57, marking a reversing vehicle, and the expected speed
		// is its magnitude.
		assertEquals(57.0, loop.getSpeed(), 1e-9);
		// The row's length field 48 is expected as 4.8, in tenths.
		assertEquals(4.8, loop.getLength(), 1e-9);
		assertEquals(1, loop.getVehicleClass2());
		assertNotEquals(0, loop.getVendorstatus());
		assertEquals(0, loop.getLocId());
		Vehicle axle = out.vehicles.get(1);
		assertEquals(2, axle.getVehicleClass());
		assertEquals(2, axle.numberOfAxles());
		// The PVD row's spacing 4300 is expected as 4.3 for the gap to the second axle.
		assertEquals(4.3, axle.getAxle(1).getSpacing(), 1e-9);
		assertEquals(1, axle.getLocId());
	}

	/** A sensor log: a header naming the columns in any case, then integer rows. */
	@Test
	void sensorLogRows(@TempDir File dir) throws Exception {
		File f = new File(dir, "log.csv");
		Files.writeString(f.toPath(),
			"year,month,day,hour,minute,second,ms,direction,lane,speed,length,gap,other\n"
			+ "2024,3,5,10,15,30,500,1,1,64,52,20,9\n"
			+ "2024,3,5,10,15,31,0,2,2,71,118,25,9\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("etg_txtlog", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle v = out.vehicles.get(0);
		// The ms column's 500 is expected in the time's milliseconds.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 500).getTimeInMillis(), v.getTime());
		assertEquals(64.0, v.getSpeed(), 1e-9);
		// The length column's 52 is expected as 5.2.
		assertEquals(5.2, v.getLength(), 1e-9);
		assertEquals(0, v.getLocId());
		assertEquals(1, out.vehicles.get(1).getLocId());
	}
}
