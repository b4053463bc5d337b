package com.caldelin.wim.fhwa;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TMG C card decoder, the legacy weight card (card 7) decoder and the card splitter, through their registry keys. */
class FHWACardDecodersTest {

	@TempDir
	File dir;

	/** Two 2001 C cards of 17 May 2023 08:00, lane 1 and lane 2 of direction 1, give the station and a tally each. */
	@Test
	void classCardsBuildStationAndTallies() throws Exception {
		File f = new File(dir, "06000123.cls");
		// Counts of classes 1 to 13: 8 of class 2 and 2 each of classes 3 and 9, matching the
		// total 00012.
		String counts = "00000" + "00008" + "00002" + "00000" + "00000" + "00000" + "00000" + "00000" + "00002" + "00000" + "00000" + "00000" + "00000";
		Files.write(f.toPath(), Arrays.asList(
			"C06000123112305170800012" + counts,
			"C06000123122305170800012" + counts.replace("00008", "00004")));

		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("fhwac4"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals(2, site.size());
		// Tallies carry the position ids, so the ids are set before the run and looked up again
		// below.
		site.getPosition(0).setId(20);
		site.getPosition(1).setId(21);

		DecoderRun run = DecoderRun.run(decoder, site);
		assertEquals(2, run.tallies.size());
		WimnetTally lane2 = run.tallies.get(1);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), lane2.getTime());
		assertEquals(site.getPositionFromDirTo(1, 2).getId(), lane2.getLocId());
		assertEquals(4, lane2.getVehClassCount(2));
		assertEquals(2, lane2.getVehClassCount(9));
		// Tallies come out in card order: lane 1 first, with 8 of class 2.
		assertEquals(8, run.tallies.get(0).getVehClassCount(2));
	}

	/**
	 * Legacy card 7 (imperial, 100 lb): state 06, functional class 01, station 123, direction 1,
	 * 17 May 2023 08:00, lane 1, total 120, axle weights 44 and 76. Read alone (switch -c).
	 */
	@Test
	void legacyWeightCard() throws Exception {
		// 81 characters of '0', so every field not set below reads as zero.
		char[] card = new char[81];
		Arrays.fill(card, '0');
		String head = "7060112312305170800";
		// From column 0: card type 7, state 06, functional class 01, station 123, direction 1,
		// date 230517 and hour 08; then lane 1 at column 34, and the total 0120 with weights 044
		// and 076 from column 41.
		head.getChars(0, head.length(), card, 0);
		"1".getChars(0, 1, card, 34);
		"0120044076".getChars(0, 10, card, 41);
		File f = new File(dir, "06123.7");
		Files.write(f.toPath(), Arrays.asList(new String(card)));

		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(30, 1, 1, 0, 1);
		DecoderRun run = DecoderRun.run("fhwac7_old", "-c", f, site);
		Vehicle veh = run.vehicles.get(0);
		assertEquals(2, veh.numberOfAxles());
		assertEquals(30, veh.getLocId());
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), veh.getTime());
		// Weights are in 100 lb with 2200 lb to the tonne: 44 is 2.0 t and 76 is 76/22 t.
		assertEquals(2.0, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(76 / 22.0, veh.getAxle(1).getMass(), 1e-9);
	}

	/** Cards of two stations go to a file each, named after the station (state and station id). */
	@Test
	void splitterWritesOneFilePerStation() throws Exception {
		File f = new File(dir, "all.cls");
		String a = "C06000123112305170800012";
		String b = "C06000456112305170800003";
		// The blank line is dropped, and the 09:00 card of station 123 joins its first card in
		// input order.
		Files.write(f.toPath(), Arrays.asList(a, b, "", a.replace("0800", "0900")));
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.info("fhwa_split").createDecoder();
		File out = splitter.getDestinationFolder(f);
		// The destination folder has to exist before the split writes into it.
		out.mkdirs();

		// The result is the number of station files; each is named by the station key, an
		// underscore and the input name.
		assertEquals(2, splitter.split(f, out, null));
		List<String> first = Files.readAllLines(new File(out, "06000123_all.cls").toPath());
		assertEquals(Arrays.asList(a, a.replace("0800", "0900")), first);
		assertEquals(Arrays.asList(b), Files.readAllLines(new File(out, "06000456_all.cls").toPath()));
	}
}
