/*
 * Checks how each time cycle numbers a moment from the start of its year, counting leap days, and
 * how adding one quarter hour rolls the last moment of February into March or the leap day.
 */
package solvedex.domod.time;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import solvedex.domod.CountData;

class TimeCyclesEnumTest {

	@Test
	void periodsAreCountedFromTheStartOfTheYearWithLeapDays() {
		// 2 February 2020, 01:30 (months and days count from 0)
		SolveDexTime t = new SolveDexTime(2020, 1, 1, 1, 2);
		assertEquals(0, TimeCyclesEnum.year.getPeriod(t));
		assertEquals(1, TimeCyclesEnum.month.getPeriod(t));
		assertEquals(32, TimeCyclesEnum.day.getPeriod(t));
		// Each finer index builds on the coarser one: day 32 times 24 plus hour 1 gives the hour
		// index, and that times 4 plus quarter 2 gives the quarter-hour index.
		assertEquals(32 * 24 + 1, TimeCyclesEnum.hour.getPeriod(t));
		assertEquals((32 * 24 + 1) * 4 + 2, TimeCyclesEnum.quarter_hour.getPeriod(t));
		// 1 March is day 60 in a leap year and day 59 otherwise.
		assertEquals(60, TimeCyclesEnum.day.getPeriod(new SolveDexTime(2020, 2, 0)));
		assertEquals(59, TimeCyclesEnum.day.getPeriod(new SolveDexTime(2021, 2, 0)));

		CountData hourly = new CountData(1, TimeCyclesEnum.hour, 2, 5, 5);
		// A count built on the hourly cycle files the sample under the same hour index that the
		// cycle itself gives for that moment.
		assertEquals(32 * 24 + 1, hourly.add(t, new double[] { 3, 4 }).periodIndex);
	}

	@Test
	void theLastQuarterHourOfFebruaryRollsIntoMarchOrTheLeapDay() {
		SolveDexTime t = new SolveDexTime(2021, 1, 27, 23, 3);
		t.inc(TimeCyclesEnum.quarter_hour);
		assertEquals(new SolveDexTime(2021, 2, 0, 0, 0), t);

		SolveDexTime leap = new SolveDexTime(2020, 1, 27, 23, 3);
		leap.inc(TimeCyclesEnum.quarter_hour);
		assertEquals(new SolveDexTime(2020, 1, 28, 0, 0), leap);
	}
}
