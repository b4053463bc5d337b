package org.sellerio.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class ESALCalculatorTest {

	/** One single axle carrying the 18 kip reference load (18/2.205 t) is one rigid ESAL. */
	@Test
	void referenceSingleAxleIsOneRigidESAL() throws Exception {
		Vehicle v = new Vehicle(1);
		// 18 kips divided by 2.205 lb per kg gives about 8.163 tonnes.
		v.getAxle(0).setMass(18 / 2.205);
		AxleGroupClassifier.getDefault().reGroup(v);
		assertEquals(1.0, ESALCalculator.calculateRigidESAL(v, 2.5, 9.0), 1e-9);
	}
}
