/*
 * Feeds one location's hourly tallies for a whole month into the header and tally calculator, then
 * checks that the comment file it writes holds a single header comment starting with H0.
 */
package org.bralevan.wimnet.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.DayCommentFile;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class _HeaderAndTallyCalculatorTest {

	@TempDir
	File dir;

	/** Hourly tallies through the last hour of February 2023 give one header for the whole month. */
	@Test
	void fullyCoveredMonthWritesOneHeader() throws Exception {
		TrafficMonitoringStation spn = DecoderRun.station(1);
		// Month 1 is February, since months count from zero, which the 28-day loop below relies
		// on.
		_HeaderAndTallyCalculator calc = new _HeaderAndTallyCalculator(spn, 2023, 1);
		long start = TimeUtils.newCalendar(2023, 1, 1).getTimeInMillis();
		// 28 × 24 = 672 tallies, one an hour apart, from 1 February 00:00 through 28 February
		// 23:00.
		for (int h = 0; h < 28 * 24; h++) {
			WimnetTally tally = new WimnetTally();
			tally.setLocId(10);
			tally.setTime(start + h * TimeUtils.MSEC_IN_HOUR);
			calc.consume(tally);
		}
		DayCommentFile file = new DayCommentFile(new File(dir, "1.EVT").getAbsolutePath(), 0, 0, false);
		calc.writeCommentFile(file, spn);
		// Moves back to the first record so the read starts at the beginning of the file.
		file.seek(0);
		assertFalse(file.EOF());
		assertTrue(((WimnetComment) file.read()).getComment().startsWith("H0"));
		// EOF right after the first record proves that only one comment was written.
		assertTrue(file.EOF());
		file.close();
	}
}
