/*
 * Checks SchemeFClassifier's classes from axle counts and spacings given in feet. It includes the
 * boundary at a hundredth of a foot, class 0 when no rule matches, and the highest class of its
 * class set.
 */
package solvedex.traffic.formats.operators.usa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import solvedex.traffic.formats.VehicleRec;

class SchemeFClassifierTest {

	private static int classify(double... spacingsFt) {
		VehicleRec v = VehicleRec.createNoTZ(1, 0);
		v.addAxle();
		for (double ft : spacingsFt) {
			// Feet become metres at 0.3048 m a foot, since the spacing field holds metres.
			v.addAxle().aspaceMeters = ft * 0.3048;
		}
		new SchemeFClassifier().apply(v);
		return v.getTCValue();
	}

	@Test
	void classesByAxlesAndSpacings() {
		assertEquals(1, classify(5.0));
		assertEquals(2, classify(9.5));
		assertEquals(3, classify(12.0));
		assertEquals(5, classify(18.0));
		assertEquals(4, classify(25.0));
		assertEquals(6, classify(18.0, 4.3));
		assertEquals(8, classify(12.0, 30.0));
		assertEquals(7, classify(15.0, 4.3, 4.3));
		assertEquals(9, classify(15.0, 4.3, 33.0, 4.1));
		assertEquals(11, classify(10.5, 21.0, 9.5, 21.5));
		assertEquals(10, classify(15.0, 4.3, 35.0, 4.1, 4.1));
		assertEquals(12, classify(15.0, 4.3, 22.0, 10.0, 22.0));
		assertEquals(13, classify(12.0, 4.2, 30.0, 4.1, 20.0, 4.1, 30.0));
		// the upper end of a range is included to the hundredth of a foot
		assertEquals(2, classify(10.10));
		assertEquals(3, classify(10.11));
		// no rule: a classification error
		assertEquals(0, classify(45.0));
		assertEquals(13, new SchemeFClassifier().vehicleClasses.getHighestClassID());
	}
}
