package org.bralevan.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class Scheme8ClassifierTest {

	/**
	 * Steer axle, tandem drive and tridem trailer: three groups of six axles.
	 */
	@Test
	void aSixAxleSingleTrailerIsClassThirteen() throws Exception {
		Vehicle v = new Vehicle();
		for (double spacing : new double[] { 0, 3.5, 1.3, 7.0, 1.3, 1.3 })
			v.addAxle(5000, spacing);
		assertEquals(13, new Scheme8Classifier().getVehicleClass(v));
	}
}
