/*
 * Checks that a province looked up by name at level 0 has, as its parent, the region it was added
 * to.
 */
package gov.valnoro.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SaudiArabiaRegionsTest {

	@Test
	void aProvinceGivesTheRegionItWasAddedTo() {
		SaudiArabiaRegions saudi = new SaudiArabiaRegions();
		assertEquals("Najd Region (center)", saudi.getFromName(0, "Riyad").getParent().getName());
		// The expected Hijaz name holds a non-breaking space, not an ordinary one, and
		// assertEquals compares it character for character.
		assertEquals("Hijaz\u00a0Region (west)", saudi.getFromName(0, "Makkah").getParent().getName());
	}
}
