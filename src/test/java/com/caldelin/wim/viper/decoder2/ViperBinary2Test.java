package com.caldelin.wim.viper.decoder2;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Viper WIM binary version 2: records of a 16 bit type marker and their fields, little endian;
 * times are .NET ticks (100 ns from year one).
 */
class ViperBinary2Test {

	@TempDir
	File dir;

	private static final long TIME = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis();

	/**
	 * The tests share this buffer; laneVehicle returns everything written so far, so it must start
	 * empty or be reset.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes the lowest `bytes` bytes of value, low byte first.
	 */
	private void le(long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> (8 * i)) & 0xff);
	}

	/** One lane record (lane 2, base vehicle version 0x150) of a two axle vehicle. */
	private byte[] laneVehicle() {
		le(0x0200, 2);
		le(1, 2);
		le(2, 1);
		le(0, 4);
		le(0x0150, 2);
		// .NET ticks: add the 62,135,596,800,000 ms from year one to 1970, then multiply by 10,000
		// for 100 ns units.
		le((TIME + 62135596800000L) * 10000, 8);
		le(77, 4);
		le(0, 4);
		// Axle count, then one weight per axle.
		le(2, 2); le(5400, 2); le(7800, 2);
		// Spacing count, then the one spacing.
		le(1, 2); le(430, 2);
		le(13200, 4);
		le(1250, 2);
		le(430, 2);
		le(2700, 2);
		for (int i = 0; i < 5; i++) le(0, 2);
		le(21, 2);
		le(0, 4);
		le(0, 1);
		le(6, 1);
		// Strings are a 2 byte length followed by the characters.
		le(5, 2); out.write('T'); out.write('r'); out.write('u'); out.write('c'); out.write('k');
		for (int i = 0; i < 10; i++) le(0, 1);
		// The waveform test replaces this final byte with 16 to append a waveform block.
		le(0, 1);
		return out.toByteArray();
	}

	private static void check(DecoderRun run) {
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TIME, veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(6, veh.getVehicleClass());
		// 97.2 = 2700 × 0.036.
		assertEquals(97.2, veh.getSpeed(), 1e-9);
		assertEquals(12.5, veh.getLength(), 1e-9);
		assertEquals(7.8, veh.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(21, veh.getTemperatureSurface());
	}

	@Test
	void laneVehicleRecord() throws Exception {
		File folder = new File(dir, "ST1");
		folder.mkdirs();
		File f = new File(folder, "20230517.vbv2u");
		Files.write(f.toPath(), laneVehicle());
		check(DecoderRun.run("viper_b2", null, f, DecoderRun.station(2)));
	}

	/** A lane record with a waveform block of one piezo record (56 bytes) is read whole, so the next record follows. */
	@Test
	void laneRecordWithPiezoWaveform() throws Exception {
		byte[] plain = laneVehicle();
		// Resetting stops the record built above from being written twice.
		out.reset();
		out.write(plain, 0, plain.length - 1);
		// 16 replaces the closing byte dropped above and announces the waveform block that
		// follows.
		le(16, 1);
		le(0x160, 2);
		le(1, 2);
		out.write(new byte[56]);
		out.write(new byte[9 * 2]);
		out.write(plain);
		File folder = new File(dir, "ST1");
		folder.mkdirs();
		File f = new File(folder, "20230517.vbv2u");
		Files.write(f.toPath(), out.toByteArray());
		DecoderRun run = DecoderRun.run("viper_b2", null, f, DecoderRun.station(2));
		// A second vehicle with the right time shows that the waveform block was skipped by
		// exactly its length.
		assertEquals(2, run.vehicles.size());
		assertEquals(TIME, run.vehicles.get(1).getTime());
	}

	/** The compressed day file holds the same records as its first zip entry. */
	@Test
	void compressedDayFile() throws Exception {
		File folder = new File(dir, "ST1");
		folder.mkdirs();
		File f = new File(folder, "20230517.vbv2c");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("20230517.vbv2u"));
			zip.write(laneVehicle());
			zip.closeEntry();
		}
		// Only the first zip entry is read.
		check(DecoderRun.run("viper_b20215", null, f, DecoderRun.station(2)));
	}
}
