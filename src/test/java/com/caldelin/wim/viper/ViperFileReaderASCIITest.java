package com.caldelin.wim.viper;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViperFileReaderASCIITest {

	@TempDir
	File dir;

	/** A tab separated header line (no temperature column), then one vehicle a line. */
	@Test
	void tabSeparatedVehicle() throws Exception {
		String header = String.join("\t", "Time", "Site Number", "Site ID", "Serial Number", "Lane", "Speed KPH", "Speed MPH");
		String veh = String.join("\t", "2023/05/17 08:12:34:567", "1", "S1", "5", "Lane2", "0", "60", "N", "Truck", "6", "0",
			"1250", "430", "1000", "2000", "OK", "0", "100", "0", "0", "0", "0", "0", "0", "0", "0", "0",
			"13200", "2", "5400", "430", "7800");
		File f = new File(dir, "viper.txt");
		Files.write(f.toPath(), Arrays.asList(header, veh));
		DecoderRun run = DecoderRun.run("viper", null, f, DecoderRun.station(2));
		Vehicle v = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 567).getTimeInMillis(), v.getTime());
		assertEquals(11, v.getLocId());
		assertEquals(96.0, v.getSpeed(), 1e-9);
		assertEquals(6, v.getVehicleClass());
		assertEquals(12.5, v.getLength(), 1e-9);
		assertEquals(7.8, v.getAxle(1).getMass(), 1e-9);
		assertEquals(4.3, v.getAxle(1).getSpacing(), 1e-9);
	}
}
