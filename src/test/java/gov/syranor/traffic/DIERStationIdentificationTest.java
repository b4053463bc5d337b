/*
 * Decodes a short-term station id and checks that the fourth field's interpreted value, the
 * off-ramp number, is "2".
 */
package gov.syranor.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DIERStationIdentificationTest {

	@Test
	void aShortTermStationShowsItsOffRampNumber() throws Exception {
		DIERStationIdentification id = new DIERStationIdentification();
		id.decode("A0010123S2", null);
		assertEquals("2", id.getFields(null)[3].getInterpretedValue());
	}
}
