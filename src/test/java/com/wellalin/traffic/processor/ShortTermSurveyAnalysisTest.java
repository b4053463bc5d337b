package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The volume and hours that the survey analysis adds up from the loaded count files of a station.
 */
class ShortTermSurveyAnalysisTest
{
	private static TrafficDataFile.FileTrafficInfo volume(int vehicles)
	{
		TrafficDataFile.FileTrafficInfo info = new TrafficDataFile.FileTrafficInfo();
		info.volume = vehicles;
		return info;
	}

	/** A second file of a direction's second lane adds its hours to that lane's. */
	@Test
	void aLaneCountedAgainAddsItsHours()
	{
		ShortTermSurveyAnalysis.STA_VolPerDir north = new ShortTermSurveyAnalysis.STA_VolPerDir();
		// Lane 1 counts 48 hours. Lane 2 counts 48 and then 24 more, 72 in all.
		north.add(volume(1000), 1, 48);
		north.add(volume(1000), 2, 48);
		north.add(volume(500), 2, 24);

		// 2500 vehicles over 72 hours is about 833.3 a day.
		assertEquals(24d * 2500 / 72, north.getADT(), 1e-9);
	}

	/** A count on the last day of the year is counted in full. */
	@Test
	void aCountOnTheLastDayOfTheYearCountsEveryHour()
	{
		ShortTermSurveyAnalysis analysis = new ShortTermSurveyAnalysis("S1", 1);
		long first = TimeUtils.newCalendar(2023, Calendar.DECEMBER, 31, 0, 0, 0, 0).getTimeInMillis();
		long last = TimeUtils.newCalendar(2023, Calendar.DECEMBER, 31, 23, 0, 0, 0).getTimeInMillis();
		// Both times are hour starts on 31 December, so 00:00 to 23:00 spans 24 hours.
		analysis.addVolumeHours(new TrafficDataFile.FileTrafficInfo[] { volume(2400) }, first, last,
				new int[] { 24 }, new int[] { 1 }, new int[] { 1 });

		assertEquals(24, analysis.getHours());
	}
}
