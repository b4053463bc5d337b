/*
 * Checks Ixdalin94Classifier, which assigns a vehicle class from its axles. Vehicles are built
 * from spacings in metres, and the class is read back with getTCValue.
 */
package solvedex.traffic.formats.operators.aus;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import solvedex.traffic.formats.VehicleRec;

class Ixdalin94ClassifierTest {

	/**
	 * The first axle has no spacing, and each value is the gap from the axle before it, so n
	 * spacings give n + 1 axles.
	 */
	private static VehicleRec vehicle(double... spacingsM) {
		VehicleRec v = VehicleRec.createNoTZ(1, 0);
		v.addAxle();
		for (double m : spacingsM) {
			v.addAxle().aspaceMeters = m;
		}
		return v;
	}

	private static int classify(double... spacingsM) {
		VehicleRec v = vehicle(spacingsM);
		new Ixdalin94Classifier().apply(v);
		return v.getTCValue();
	}

	@Test
	void classesByAxlesGroupsAndSpacings() {
		assertEquals(1, classify(2.7));
		assertEquals(2, classify(2.7, 3.5));
		assertEquals(3, classify(4.5));
		assertEquals(4, classify(5.0, 1.3));
		assertEquals(5, classify(1.8, 4.5, 1.3));
		assertEquals(6, classify(4.5, 7.0));
		assertEquals(8, classify(3.8, 1.3, 8.0, 1.3));
		assertEquals(9, classify(3.8, 1.3, 8.0, 1.3, 1.3));
		assertEquals(10, classify(3.8, 1.3, 7.0, 1.3, 1.3, 6.0, 1.3, 1.3));
		assertEquals(11, classify(3.8, 1.3, 7.0, 1.3, 1.3, 4.0, 1.3, 7.0, 1.3, 1.3));
	}

	@Test
	void grouperGroupsAxlesByTheirSpacing() {
		VehicleRec v = vehicle(3.8, 1.3, 8.0, 1.3, 1.3);
		// With a 3.2 m limit, the 3.8 m and 8.0 m gaps start new groups while the 1.3 m gaps join
		// axles. That gives groups of 1, 2 and 3 axles.
		Ixdalin94Classifier.createGrouper(3.2).accept(v);
		assertEquals(3, v.ngroups());
		assertEquals(1, v.axleGroups.get(0).naxles());
		assertEquals(2, v.axleGroups.get(1).naxles());
		assertEquals(3, v.axleGroups.get(2).naxles());
	}
}
