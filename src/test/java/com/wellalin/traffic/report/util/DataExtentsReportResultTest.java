/*
 * Writes a DataExtentsReportResult holding two stations whose comments contain a line break and
 * checks that reading the stream back still finds both stations. The stream is written with "\n"
 * as its line end, the same character that sits inside the comments.
 */
package com.wellalin.traffic.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DataExtentsReportResultTest
{
	@Test
	void stationsWhoseCommentHasALineBreakReadBack() throws Exception
	{
		long from = TimeUtils.newCalendar(2023, 2, 1).getTimeInMillis();
		// Vehicle tally extents over the two days from 'from'.
		DataExtentsReportResult res = new DataExtentsReportResult(TrafficMonitoringStation.DataStorageType.vehicletallies,
				true, from, from + 2 * TimeUtils.MSEC_IN_DAY);
		for (String id : new String[] { "000100", "000200" })
		{
			TrafficMonitoringStation station = new TrafficMonitoringStation(0);
			station.setClientID(id);
			// The "\n" in the comment is also the stream's line end, so it must not split the
			// station's entry when read back.
			station.setCommentForGroupEntry("closed\nfor works");
			// Each station has an empty map of dates, so only the station entries themselves are
			// written.
			res.put(station, new HashMap<Date, Integer>(), null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		res.writeStream(out, "\n");
		DataExtentsReportResult read = new DataExtentsReportResult();
		read.readStream(new ByteArrayInputStream(out.toByteArray()));
		// Both stations come back, so neither comment broke its station's record apart.
		assertEquals(2, read.getNumberOfStations());
	}
}
