package org.sellerio.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.StatisticsCalculator;

import org.junit.jupiter.api.Test;

class SELLERIOContinuousStatisticsCalculatorTest {

	/**
	 * 2023 at 240 vehicles a day, but January has only two Mondays, 2 and 9 January, at 480 and 960.
	 * With three days required, that cell takes the annual Monday average of its 49 real days alone.
	 */
	@Test
	void shortCellTakesTheAnnualAverageAlone() throws Exception {
		AnnualTallyGrid volumes = new AnnualTallyGrid(2023, 0);
		for (int d = 0; d < volumes.getDaysInYear(); d++) {
			// Days 15, 22 and 29 are the Mondays 16, 23 and 30 January, so January keeps only 2
			// and 9 January.
			if (d == 15 || d == 22 || d == 29)
				continue;
			for (int h = 0; h < 24; h++) {
				// 20 and 40 an hour give 480 and 960 a day; every other day is 10 × 24 = 240.
				volumes.place(d, h, d == 1 ? 20 : d == 8 ? 40 : 10, true, AnnualTallyGrid.ACTUAL, null);
			}
		}
		SELLERIOContinuousStatisticsCalculator calc = new SELLERIOContinuousStatisticsCalculator(3);
		calc.setData(true, volumes, volumes, new int[12][0], StatisticsCalculator.IncompleteDataResolution.useannual);
		// 2023 has 52 Mondays; without the three skipped there are 49: 2 in January plus 47 at
		// 240.
		assertEquals((480 + 960 + 47 * 240) / 49.0, calc.AWTM(0, volumes.getDayOfWeek(1)), 1e-9);
	}
}
