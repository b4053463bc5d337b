/*
 * Checks Compass lookups. Codes, abbreviations and direction names parse to the shared instances,
 * with codes running clockwise from 1 for north. Long names, opposites, rotations and neighbouring
 * points are all derived from those codes.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CompassTest {

	@Test
	void readsTheTMGCodesAndNames() {
		assertSame(Compass.NORTH(), Compass.fromString("1"));
		assertSame(Compass.SOUTH_WEST(), Compass.fromString("SW"));
		assertSame(Compass.NORTH_EAST(), Compass.fromString("North-East"));
		assertSame(Compass.EAST(), Compass.fromString("Eastbound"));
		assertSame(Compass.SOUTH(), Compass.fromString("SB"));
		assertEquals(7, Compass.fromString("west").code());
		assertThrows(IllegalArgumentException.class, () -> Compass.fromString("9"));
		assertEquals("Southeast", Compass.fromCode(4).toLongString());
		assertEquals("undefined", Compass.toLongString(0, "undefined"));
	}

	@Test
	void turnsAndOpposites() {
		assertEquals(5, Compass.getOppositeDirection(1));
		assertEquals(2, Compass.getOppositeDirection(6));
		// Rotation moves one point per unit and wraps around: north turned by -1 is northwest, and
		// east turned by 2 is south.
		assertSame(Compass.NORTH_WEST(), Compass.rotate(Compass.NORTH(), -1));
		assertSame(Compass.SOUTH(), Compass.rotate(Compass.EAST(), 2));
		assertTrue(Compass.NORTH_WEST().positiveDirection());
		assertTrue(Compass.SOUTH().negativeDirection());
		// The neighbours of north (code 1) are codes 8 and 2, one step either side.
		assertArrayEquals(new int[] { 8, 2 }, Compass.getNonMainCompassPoints(1));
	}
}
