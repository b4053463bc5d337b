package com.wellalin.traffic.codecs.vanjee;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.RawTrafficData;

class WIMVehicleInfoDecoderTest {

	/** The gross load column, in tenths of a tonne, gives the vehicle's mass in kilograms. */
	@Test
	void grossLoadGivesTheVehicleMass(@TempDir File dir) throws Exception {
		// The 125 in the gross load column is tenths of a tonne: 12.5 t, which is 12500 kg.
		StringBuilder line = new StringBuilder("\"7\",\"1\",\"2024/3/5 10:15:30\",\"1\",\"2\",\"2\",\"125\",\"1\"");
		// axle weights, group weights, spacings, then violation up to height
		for (int i = 0; i < 8 + 8 + 7 + 9; i++) line.append(",\"0\"");
		// With the fillers the row has 8 + 32 + 3 + 16 = 59 fields, while the header names only
		// three.
		line.append(",\"0.5\",\"ABC123\",\"1\"");
		for (int i = 0; i < 8 + 7 + 1; i++) line.append(",\"0\"");
		File f = new File(dir, "wim.csv");
		Files.writeString(f.toPath(), "\"HSData_Id\",\"Lane_Id\",\"HSData_DT\"\n" + line + "\n");

		WIMVehicleInfoDecoder decoder = new WIMVehicleInfoDecoder();
		List<WIMVehicleInfoRec> recs = decoder.loadCSV(f);
		RawTrafficData rtd = decoder.toRTD(f, recs);

		assertEquals(1, rtd.numberOfObservations());
		assertEquals(12500.0, rtd.observations().get(0).massKg, 1e-9);
	}
}
