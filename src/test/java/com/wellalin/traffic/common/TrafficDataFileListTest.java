/*
 * Checks how a file list groups its files into counts after it was sorted newest first.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrafficDataFileListTest {

	/**
	 * Builds a loaded file whose time span runs from the start of day fromDay to the start of day
	 * toDay, counted from the epoch; file(1, 10, 11) covers day 10 to day 11.
	 */
	private static TrafficDataFile file(long id, int fromDay, int toDay) {
		TrafficDataFile.TDFSummaryRec rec = TrafficDataFile.createSummaryRec();
		rec.wellalinFileId = id;
		rec.TimeSpan[0] = fromDay * TimeUtils.MSEC_IN_DAY;
		rec.TimeSpan[1] = toDay * TimeUtils.MSEC_IN_DAY;
		return TrafficDataFile.createAsLoaded(rec, new ArrayList<ImportFile>());
	}

	/** Two counts a month apart stay two counts when the list was shown newest first. */
	@Test
	void countsAreSplitAfterTheListWasSortedNewestFirst() {
		TrafficDataFileList list = new TrafficDataFileList();
		list.addFile(file(1, 10, 11));
		list.addFile(file(2, 11, 12));
		list.addFile(file(3, 40, 41));
		list.sortByFirstTime(false);

		// Files 1 and 2 meet at day 11 and form one count; file 3 starts 29 days after file 2 ends
		// and forms a second, so the counts come out oldest first although the list was sorted
		// newest first.
		List<TrafficDataFileList.TrafficCount> counts = list.getCounts(3);
		assertEquals(2, counts.size());
		assertEquals(2, counts.get(0).files.size());
		assertEquals(40 * TimeUtils.MSEC_IN_DAY, counts.get(1).startTime);
	}
}
