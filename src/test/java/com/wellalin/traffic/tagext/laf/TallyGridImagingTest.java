package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.adt.AnnualTallyGrid;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The film strip images of a year of hourly tallies.
 */
class TallyGridImagingTest {

	@TempDir
	File dir;

	@Test
	void weeklyStripShowsTheFirstWeekInDayOrderInTheTopRow() throws Exception {
		AnnualTallyGrid year = new AnnualTallyGrid(2021, 0);
		// Day index 1, hour 0 gives pixel 1 * 24 + 0 = 24 of its week row; as the only tally it is
		// the busiest hour.
		year.place(1, 0, 100, true, (short) 0, null);
		File bmp = new File(dir, "weeks.bmp");

		new TallyGridImaging().createFilmStrip(year, false, bmp.getPath(), 0);

		byte[] image = Files.readAllBytes(bmp.toPath());
		// 54 header bytes, then 53 rows of 7 days * 24 hours * 3 bytes from the bottom row up:
		// the second day of the year is the 25th pixel of the top row, black for the busiest hour
		assertEquals(0, image[54 + 52 * 504 + 24 * 3]);
	}
}
