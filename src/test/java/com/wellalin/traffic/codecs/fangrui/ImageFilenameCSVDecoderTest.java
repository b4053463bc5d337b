package com.wellalin.traffic.codecs.fangrui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.RawTrafficData;

class ImageFilenameCSVDecoderTest {

	/**
	 * One image name per line: date and time, vehicle id in field 8, wheel sequence in field 10,
	 * length, width and height in millimetres, then speed. A name whose width does not parse is
	 * left out whole.
	 */
	@Test
	void nameThatFailsToParseAddsNoVehicle(@TempDir File dir) throws Exception {
		File f = new File(dir, "images.txt");
		Files.writeString(f.toPath(), "2023_05_17_08_12_34_500_a_7_b_22_c_d_L4500_W1800_H1500_SPEED12_5_x.jpg\n"
			+ "2023_05_17_08_13_00_000_a_8_b_22_c_d_L4000_Wxx_H1500_SPEED10_0_x.jpg\n");
		RawTrafficData data = new ImageFilenameCSVDecoder().load(f);
		assertEquals(1, data.numberOfObservations());
		assertEquals(7, data.observations().get(0).id);
		assertEquals(4.5, data.observations().get(0).lengthMeters, 1e-9);
	}
}
