package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AnnualizerTest {

	/** January and February have hours but no trucks; both get the yearly total of the other months. */
	@Test
	void everyMissingMonthGetsTheSameYearlyTotal() throws Exception {
		TrafficFactorsFile file = new TrafficFactorsFile();
		for (int month = 0; month < 12; month++) {
			for (int vehclass = 4; vehclass < 14; vehclass++) {
				// Classes 4 to 13 get factor 0 in January and February and 1 in every other month.
				file.getMonthlyAdjustmentFactors().setFactor(month, vehclass, month < 2 ? 0.0 : 1.0);
			}
		}
		// Only month 5 holds a load, so that load is the yearly total the empty months read back.
		file.getAxleLoadDistributionFactors().getGroup(0).set(5, 5, 3, 10.0);

		new Annualizer().impute(file);

		AxleGroupBlockData group = file.getAxleLoadDistributionFactors().getGroup(0);
		assertEquals(10.0, group.get(0, 5, 3), 1e-9);
		assertEquals(10.0, group.get(1, 5, 3), 1e-9);
	}
}
