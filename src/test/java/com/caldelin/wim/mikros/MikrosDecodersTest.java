package com.caldelin.wim.mikros;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mikros A05 (fixed columns without spaces) and XTX files, plain and zipped. */
class MikrosDecodersTest {

	@TempDir
	File dir;

	private static final long TIME = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis();

	/** yyMMdd HH:mm:ss, lane, class, speed, length, axles, eleven 5 column spacings, the axle masses. */
	@Test
	void a05Vehicle() throws Exception {
		File f = new File(dir, "site.a05");
		// The line reads: 230517 08:12:34, lane 2, class 06, speed 097, length 12.5, 02 axles,
		// then "4.30 " plus 50 spaces (ten more 5 column spacings), then masses 05.4 and 07.8.
		Files.write(f.toPath(), Arrays.asList("23051708:12:34" + "2" + "06" + "097" + "12.5" + "02" + "4.30 " + " ".repeat(50) + "05.4" + "07.8"));
		DecoderRun run = DecoderRun.run("mikros_a05_n", null, f, DecoderRun.station(2));
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TIME, veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(6, veh.getVehicleClass());
		assertEquals(12.5, veh.getLength(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(7.8, veh.getAxle(1).getMass(), 1e-9);
	}

	/** Header block V0 to H9 (site, two logical lanes), then a type 13 vehicle: masses (100 kg) and spacings (cm). */
	private static List<String> xtx() {
		StringBuilder veh = new StringBuilder(" ".repeat(66));
		veh.replace(0, 4, "13 0");
		// The last two digits, 42, are hundredths and add 420 ms.
		veh.replace(5, 20, "230517 08123442");
		veh.replace(21, 26, "02 02");
		veh.replace(29, 37, "097 1250");
		veh.replace(38, 43, "0 0 0");
		veh.replace(44, 53, " 06 11 02");
		// 054 and 078 in 100 kg give 5.4 and 7.8; 0430 cm gives 4.3 m.
		veh.replace(54, 66, "054 0430 078");
		return Arrays.asList("V0 XTX", "H1 SITE01", "L0 02", "H9", veh.toString());
	}

	@Test
	void xtxVehicle() throws Exception {
		File f = new File(dir, "site.xtx");
		Files.write(f.toPath(), xtx());
		DecoderRun run = DecoderRun.run("mikros_xtx", null, f, DecoderRun.station(2));
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TIME + 420, veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(12.5, veh.getLength(), 1e-9);
		assertEquals(5.4, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(4.3, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/** The zipped reader unpacks into its temporary folder (the service's, at a real start) and reads each XTX file. */
	@Test
	void zippedXtx() throws Exception {
		File f = new File(dir, "site.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("site.xtx"));
			// The entry is joined with CRLF line ends.
			zip.write(String.join("\r\n", xtx()).getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		File temp = new File(dir, "temp");
		temp.mkdirs();
		MikrosZippedFileReader reader = new MikrosZippedFileReader(temp.getAbsolutePath());
		assertEquals("mikros_xtx_zip", reader.getInfo().key);
		reader.setAddress(f.getAbsolutePath());
		DecoderRun run = DecoderRun.run(reader, DecoderRun.station(2));
		assertEquals(1, run.vehicles.size());
		assertEquals(11, run.vehicles.get(0).getLocId());
		// The unpacked file must be gone from the temporary folder after reading.
		assertFalse(new File(temp, "site.xtx").exists());
	}
}
