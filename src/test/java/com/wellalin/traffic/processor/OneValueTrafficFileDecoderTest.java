package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;

import org.junit.jupiter.api.Test;

class OneValueTrafficFileDecoderTest {

	/**
	 * A count of each direction over a day is spread over its hours as whole vehicles, the
	 * rounding left over added one an hour from the start, so each channel keeps its total.
	 */
	@Test
	void directionalTotalsAreSpreadOverTheHoursAndKept() throws Exception {
		OneValueTrafficFileDecoder.ADT_Record rec = new OneValueTrafficFileDecoder.ADT_Record();
		// Months count from 0, so the day starts at midnight on 5 March 2024.
		rec.startDate.setYMDH(TimeUtils.newCalendar(2024, 2, 5));
		rec.numHours = 24;
		rec.volume_dirNE = 250;
		rec.volume_dirSW = 14;

		HourlyTallyRecord[] hours = new OneValueTrafficFileDecoder.TallyStructure("S1", rec).getHourlyTallyRecords();

		assertEquals(24, hours.length);
		// Counting 24 hours from midnight, the last one starts at 23:00 on the same day.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 23, 0, 0, 0).getTimeInMillis(), hours[23].getTime());
		int ne = 0, sw = 0;
		for (HourlyTallyRecord h : hours) {
			ne += h.getHourlyChannelTally(1).getHourlySummary().getVehCount();
			sw += h.getHourlyChannelTally(2).getHourlySummary().getVehCount();
		}
		assertEquals(250, ne);
		assertEquals(14, sw);
		// 250 over 24 hours is 10 each with 10 left over, and hour 0 has 11 while hour 23 has 10.
		assertEquals(11, hours[0].getHourlyChannelTally(1).getHourlySummary().getVehCount());
		assertEquals(10, hours[23].getHourlyChannelTally(1).getHourlySummary().getVehCount());
		// 14 is less than one an hour, so hour 0 has none and hour 23 has one.
		assertEquals(0, hours[0].getHourlyChannelTally(2).getHourlySummary().getVehCount());
		assertEquals(1, hours[23].getHourlyChannelTally(2).getHourlySummary().getVehCount());
	}
}
