package com.wellalin.traffic.codecs.miovision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.VehicleSummary;

import org.junit.jupiter.api.Test;

class MiovisionTMTest {

	/**
	 * The scheme does no classification of its own, so a vehicle it classifies is Unknown, not one
	 * of its real classes.
	 */
	@Test
	void aVehicleItClassifiesIsUnknown() throws Exception {
		MiovisionTM classifier = new MiovisionTM();
		VehicleSummary veh = new VehicleSummary();
		classifier.doFilter(veh);
		assertEquals(VehicleClassificationSuperType.error, classifier.getVehicleClassType(veh.getVehicleClass()));
	}
}
