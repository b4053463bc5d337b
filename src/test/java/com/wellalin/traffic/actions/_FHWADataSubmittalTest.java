/*
 * Runs the private speed export on one hourly tally with the 2013 option set in the summary. It
 * then checks that the first record written starts with the four-digit-year layout.
 */
package com.wellalin.traffic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleTallyRec;

public class _FHWADataSubmittalTest {

	@Test
	public void speedFilesTakeTheChosenTMGVersion(@TempDir File dir) throws Exception {
		RawTrafficData data = new RawTrafficData();
		data.header.S.addChannel(1, 3, 2);
		data.header.T.TD = TallyDurationEnum.hr;
		data.header.T.TS.setFrom("TMG", 3, 8.04672, 64.37376);
		VehicleTallyRec t = data.header.T.create(1, 0, RawFmtUtils.newGregorianCalendar(2016, 2, 15, 5).getTimeInMillis());
		t.addVehSpeed(1, 4);
		data.addTally(t);
		_FHWADataSubmittal.FHWASubmittalSummaryRec summary = new _FHWADataSubmittal.FHWASubmittalSummaryRec();
		summary.useTMG2013 = true;
		// exportSpeedData is private, so it is found by its exact parameter types and opened with
		// setAccessible; renaming it or changing its signature breaks this lookup.
		Method export = _FHWADataSubmittal.class.getDeclaredMethod("exportSpeedData", RawTrafficData.class, String.class, File.class,
				_FHWADataSubmittal.FHWASubmittalSummaryRec.class);
		export.setAccessible(true);

		export.invoke(new _FHWADataSubmittal(), data, "123", dir, summary);

		// The export adds its written files to the summary, so the file is found there rather than
		// by listing the folder; calendar month argument 2 appears as 03.
		String record = Files.readAllLines(new File(summary.getSelectedFiles(8, false).iterator().next()).toPath()).get(0);
		// type, state, station, direction, lane, then the four-digit year of the 2013 layout
		assertEquals("D00000123" + "32" + "2016031505", record.substring(0, 21));
	}
}
