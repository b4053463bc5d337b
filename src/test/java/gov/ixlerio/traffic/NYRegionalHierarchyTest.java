/*
 * Checks that NYRegionalHierarchy finds a county by its numeric FIPS code, from code 1 up to code
 * 123, with two codes in between.
 */
package gov.ixlerio.traffic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NYRegionalHierarchyTest {

	@Test
	void aCountyIsFoundByItsOwnFipsCode() {
		NYRegionalHierarchy ny = new NYRegionalHierarchy();
		assertEquals("Albany", ny.getCountyFromFIPSCode(1).getName());
		assertEquals("Kings", ny.getCountyFromFIPSCode(47).getName());
		assertEquals("St. Lawrence", ny.getCountyFromFIPSCode(89).getName());
		assertEquals("Yates", ny.getCountyFromFIPSCode(123).getName());
	}
}
