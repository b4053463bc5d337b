package com.caldelin.wim.jamar;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Jamar JCD splitter and the Apollyon per vehicle text file. */
class JamarDecodersTest {

	@TempDir
	File dir;

	/** Each section (marker, two header lines, the site code, data to a "99" line) goes to a file of its site. */
	@Test
	void jcdSplitterWritesOneFilePerSite() throws Exception {
		String tm = EnumJamarJCDFormats.STANDARD_TURNING_MOVEMENT.toString();
		File f = new File(dir, "all.jcd");
		Files.write(f.toPath(), Arrays.asList(
			tm, "h1", "h2", "SITEA", "1,2,3", "99 end",
			tm, "h1", "h2", "SITEB", "4,5,6", "99 end"));
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.info("jamar_jcd_splitter").createDecoder();
		// The splitter writes into the folder it names itself, and that folder has to exist first.
		File out = splitter.getDestinationFolder(f);
		out.mkdirs();

		assertEquals(2, splitter.split(f, out, null));
		List<String> b = Files.readAllLines(new File(out, "SITEB").toPath());
		// The splitter adds an END_OF_DATA line after each section's "99" line.
		assertEquals(Arrays.asList(tm, "h1", "h2", "SITEB", "4,5,6", "99 end", EnumJamarJCDFormats.END_OF_DATA.toString()), b);
		assertTrue(new File(out, "SITEA").exists());
	}

	/** Six preamble lines, the column names, then one line per vehicle (inches and mph). */
	@Test
	void apollyonVehicles() throws Exception {
		File f = new File(dir, "site.txt");
		// The six preamble lines are skipped; the column names come seventh.
		Files.write(f.toPath(), Arrays.asList("a", "b", "c", "d", "e", "f",
			"Veh. No.,Date,Time,Lane,Axles,Class,Length (In Inches),Speed (In MPH),Axle 1-2,Axle 2-3",
			"1,05/17/2023,08:12:34 AM,2,3,6,480,60,120,50",
			"2,05/17/2023,01:00:00 PM,1,2,2,180,50,100,0"));
		DecoderRun run = DecoderRun.run("jamar_apollyon", null, f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(6, veh.getVehicleClass());
		assertEquals(3, veh.numberOfAxles());
		// The "Axle 2-3" value of 50 inches is 50 * 0.0254 = 1.27 m, read as axle 2's spacing.
		assertEquals(1.27, veh.getAxle(2).getSpacing(), 1e-9);
		// 60 mph * 1.609344 = 96.56064 km/h.
		assertEquals(96.56064, veh.getSpeed(), 1e-9);
		// 01:00:00 PM is read as 13:00.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 13, 0, 0, 0).getTimeInMillis(), run.vehicles.get(1).getTime());
	}

	/**
	 * A JCD file of a classification block, whose body lines the decoder does not read, then a
	 * standard turning movement block (key, lane, count and interval numbers, site code, HHMM,
	 * MMDDYY, counts up to a three character line), with no end-of-data marker.
	 */
	@Test
	void jcdTurningBlockAfterClassificationBlock() throws Exception {
		File f = new File(dir, "site.jcd");
		Files.write(f.toPath(), Arrays.asList(
			EnumJamarJCDFormats.Classification.toString(), "1", "1", "15", "SITE1", "0800", "051723", "1,2,3", "4,5,6",
			EnumJamarJCDFormats.STANDARD_TURNING_MOVEMENT.toString(), "1", "1", "15", "SITE1", "0800", "051723", "5,2,0,0", "99 "));
		JamarJCDDecoder.JCDCombinedFile jcd = new JamarJCDDecoder().loadCombinedFile(f);
		assertEquals(2, jcd.allSubFiles.size());
		JamarJCDDecoder.JCDFileData tm = jcd.allSubFiles.get(1);
		assertEquals(EnumJamarJCDFormats.STANDARD_TURNING_MOVEMENT, tm.header.format);
		// The counts are read up to the three character "99 " line: "5,2,0,0" gives 5 and 2.
		assertEquals(5, tm.counts[0]);
		assertEquals(2, tm.counts[1]);
	}
}
