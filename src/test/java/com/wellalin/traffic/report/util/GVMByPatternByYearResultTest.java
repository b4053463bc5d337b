package com.wellalin.traffic.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeUtils;

import org.junit.jupiter.api.Test;

class GVMByPatternByYearResultTest
{
	@Test
	void aVehicleLandsInTheMassBinOfTheGivenWidth() throws Exception
	{
		GVMByPatternByYearResult res = new GVMByPatternByYearResult("101", 2020, 2021, 2.0, 10);
		// 5.0 divided by the 2.0 bin width is 2.5, which falls into bin 2.
		res.addVehicle("1-2", TimeUtils.newCalendar(2020, 5, 1).getTimeInMillis(), 5.0);
		// 5 t in bins 2 t wide is bin 2, on the sheet of the first pattern
		assertEquals(1, res.getValue(1, 2, 0), 0);
	}
}
