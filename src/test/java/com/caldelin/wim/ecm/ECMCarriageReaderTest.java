package com.caldelin.wim.ecm;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ECMCarriageReaderTest {

	/** A 57-character header: format 05, the date and time, 2 axles, class and speed. */
	private static String record(String time, String vclass, String speed) {
		return "200500051723" + time + "0002" + "00000000000000" + vclass + "000000" + speed + "000000000";
	}

	/**
	 * After the 16 header lines, two records run across three lines: the
	 * first ends 17 characters into the second line, where the next record starts.
	 */
	@Test
	void recordsSpanningLines(@TempDir File dir) throws Exception {
		String data = record("081234", "05", "0097") + record("081300", "09", "0080");
		List<String> lines = new ArrayList<String>(Collections.nCopies(16, "header"));
		lines.add(data.substring(0, 40));
		lines.add(data.substring(40, 80));
		lines.add(data.substring(80));
		File f = new File(dir, "carriage.txt");
		Files.write(f.toPath(), lines);
		ECMCarriageReader reader = new ECMCarriageReader();
		reader.setAddress(f.getAbsolutePath());

		DecoderRun run = DecoderRun.run(reader, DecoderRun.station(1));

		assertEquals(2, run.vehicles.size());
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), run.vehicles.get(0).getTime());
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 13, 0, 0).getTimeInMillis(), run.vehicles.get(1).getTime());
		assertEquals(9, run.vehicles.get(1).getVehicleClass());
		assertEquals(128.0, run.vehicles.get(1).getSpeed(), 1e-9);
	}
}
