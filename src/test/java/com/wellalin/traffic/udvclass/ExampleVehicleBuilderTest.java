/*
 * Checks that an example vehicle built for eight axles in three groups has all eight axles.
 */
package com.wellalin.traffic.udvclass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class ExampleVehicleBuilderTest {

	@Test
	void anEightAxleVehicleOfThreeGroupsHasItsEightAxles() {
		Vehicle v = new ExampleVehicleBuilder().create(8, 3);
		assertEquals(8, v.numberOfAxles());
	}
}
