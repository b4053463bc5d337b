/*
 * Fills histograms with values both inside and outside their bins. It then checks counts, sums,
 * extremes, percentiles and standard deviation, and that merging works only between histograms
 * with the same bins.
 */
package com.ixnovia.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HistogramTest {

	@Test
	void binsCountsOutOfRangeAndComputesStatistics() {
		// five bins of width 10 from 0: [0,10) ... [40,50)
		Histogram h = new Histogram(0.0, 5, 10.0);
		for (double v : new double[] { 5, 15, 15, 25, -3, 60 }) {
			h.add(v);
		}
		// Adds the value 45 with a count of 2, so it weighs twice in the totals and sums.
		h.add(45, 2);

		assertEquals(5, h.size());
		assertEquals(2, h.getCategory(1).getNumber());
		// 49.9 falls in [40,50), the bin that holds the two 45s.
		assertEquals(2, h.getCategoryAt(49.9).getNumber());
		assertFalse(h.getCategory(3).hasValue());
		assertEquals(1, h.getBelow().getNumber());
		assertEquals(1, h.getAbove().getNumber());
		assertEquals(50.0, h.getAbove().getLow());
		// Six single values plus the double-counted 45 make 8.
		assertEquals(8, h.getTotal());
		assertEquals(0.25, h.getFraction(1));
		// 5 + 15 + 15 + 25 - 3 + 60 + 2 × 45 = 207, so values outside the bins count in the sum
		// too.
		assertEquals(207.0, h.getSum());
		assertEquals(207.0 / 8, h.getAverage(), 1e-12);
		assertEquals(-3.0, h.getMin());
		assertEquals(60.0, h.getMax());
		// the 4th of 8 counts (1 below, 1 in [0,10)) lies at the top of the two in [10,20)
		assertEquals(20.0, h.getPercentile(0.5), 1e-12);
		// 0.375 of 8 is 3 counts. Two of them lie below 10, so the third is the first of the two
		// in [10,20), halfway up at 15.
		assertEquals(15.0, h.getPercentile(0.375), 1e-12);
		double mean = 207.0 / 8;
		double squares = 0;
		for (double v : new double[] { 5, 15, 15, 25, -3, 60, 45, 45 }) {
			squares += (v - mean) * (v - mean);
		}
		// The sample standard deviation, dividing by n - 1 = 7.
		assertEquals(Math.sqrt(squares / 7), h.standardDeviation(), 1e-9);
		assertThrows(IllegalStateException.class, h::getPeriodFrom);
	}

	@Test
	void mergeAddsBinByBinAndRefusesOtherLayouts() {
		Histogram a = new Histogram(0.0, 3, 1.0);
		a.add(0.5);
		Histogram b = new Histogram(0.0, 3, 1.0);
		b.add(0.2);
		b.add(2.5);
		b.add(7);
		a.merge(b);
		assertEquals(2, a.getCategory(0).getNumber());
		assertEquals(1, a.getCategory(2).getNumber());
		assertEquals(1, a.getAbove().getNumber());
		assertEquals(4, a.getTotal());
		// 0.5 + 0.2 + 2.5 + 7 = 10.2, with the above-range value included.
		assertEquals(10.2, a.getSum(), 1e-12);
		assertEquals(7.0, a.getMax());
		// Four bins against three is refused.
		assertThrows(IllegalArgumentException.class, () -> a.merge(new Histogram(0.0, 4, 1.0)));
	}
}
