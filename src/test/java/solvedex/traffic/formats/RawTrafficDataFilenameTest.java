/*
 * Checks that station file names built by RawTrafficDataFilename parse back to the same station,
 * file ID and time. This holds both for dated names and for timeless ones that carry a well-known
 * kind in place of the date.
 */
package solvedex.traffic.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class RawTrafficDataFilenameTest {

	@Test
	void datedNameRoundTrips() {
		RawTrafficDataFilename fn = RawTrafficDataFilename.create("031_fs", RawFmtUtils.newGregorianCalendar(2012, Calendar.MARCH, 1, 7), 5L);
		// The name is the station, then yyyyMMdd-HHmm of the start, then the file ID, then the
		// .gcf extension.
		assertEquals("031_fs_20120301-0700_5.gcf", fn.toString());
		assertEquals("031_fs_20120301-0700_5", fn.toStringNoExt());

		RawTrafficDataFilename read = new RawTrafficDataFilename("031_fs_20120301-0700_5.gcf");
		assertEquals("031_fs", read.getStationID());
		assertEquals(5L, read.fileID);
		assertEquals(fn.getTime(), read.getTime());
		assertEquals(2012, read.getYear());
		assertEquals("2012-03-01", read.toISODate());
	}

	@Test
	void timelessNameCarriesTheKind() {
		RawTrafficDataFilename fn = RawTrafficDataFilename.createTimeless("SEG9", WKTimelessFileID.annualhistory);
		assertEquals("SEG9_annualhistory.gcf", fn.toString());
		RawTrafficDataFilename read = new RawTrafficDataFilename(fn.toString());
		// The kind's ID takes the place of the file ID, and the time reads as 0.
		assertEquals(WKTimelessFileID.annualhistory.ID, read.fileID);
		assertEquals(0L, read.getTime());
		assertNull(read.toISODate());
		// A name of neither shape is rejected.
		assertThrows(IllegalArgumentException.class, () -> new RawTrafficDataFilename("notes.txt"));
	}
}
