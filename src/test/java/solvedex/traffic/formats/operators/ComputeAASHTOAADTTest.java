package solvedex.traffic.formats.operators;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class ComputeAASHTOAADTTest {

	private static long hour(int month, int day, int hour) {
		return new GregorianCalendar(2021, month, day, hour, 0).getTimeInMillis();
	}

	@Test
	void expandsCompleteDaysWithTheirFactors() {
		ComputeAASHTOAADT computer = new ComputeAASHTOAADT();
		ComputeAASHTOAADT.SELLERIOInputs inputs = computer.sellerioInputs;
		// Tuesday 2 March and Wednesday 3 March 2021, 100 vehicles an hour, the second day partly
		DirectionalCounts counts = new DirectionalCounts();
		for (int h = 0; h < 24; h++) {
			// Both directions together: 60 + 40 = 100 an hour, 2400 for the Tuesday.
			counts.get(hour(Calendar.MARCH, 2, h)).addHourly(true, 60);
			counts.get(hour(Calendar.MARCH, 2, h)).addHourly(false, 40);
			if (h < 12) {
				counts.get(hour(Calendar.MARCH, 3, h)).addHourly(true, 100);
			}
		}
		// The monthly ratio 1100 / 1000 = 1.1 applies to the Wednesday; Tuesday's own 1.2 replaces
		// it rather than multiplying it.
		inputs.factors.setMonthlyFactor(Calendar.MARCH, 1100, 1000);
		inputs.factors.setFactor(Calendar.MARCH, Calendar.TUESDAY, 1.2);
		ComputeAASHTOAADT.ComputedOutputs outputs = new ComputeAASHTOAADT.ComputedOutputs();

		computer.compute_AADT_AAWT(inputs, counts, outputs);
		// only the complete Tuesday counts: 2400 x 1.2
		assertEquals(2880, outputs.aadt(), 1e-9);
		assertEquals(2880, outputs.aawt(), 1e-9);
		// The raw total counts every hour, complete day or not: 2400 + 12 x 100 = 3600.
		assertEquals(3600, outputs.rawCountTotal(), 1e-9);
		assertEquals(3600, outputs.continuousMetrics.rawCountByMonth(Calendar.MARCH), 1e-9);

		// with partial days, Wednesday's 12 hours carry half of an average day (the profile of all
		// days is flat), so it is expanded to 2400, times 1.1
		inputs.usePartialDays = true;
		computer.compute_AADT_AAWT(inputs, counts, outputs);
		assertEquals((2880 + 2400 * 1.1) / 2, outputs.aadt(), 1e-9);
	}
}
