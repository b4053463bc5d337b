package gov.jaldavo.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LaStationNamingConventionTest {

	/** A 9-digit blanket or routine count id decodes back to its 6-digit axle volume id. */
	@Test
	void nineDigitIdKeepsAreaSequenceAndRuralFlag() throws Exception {
		LaStationNamingConvention sid = new LaStationNamingConvention();
		sid.decode(LaStationNamingConvention.to9DigitBlanketCount("112340"), JALDAVORegionalHierarchy.instance);
		assertEquals("112340", sid.toStationId(0));
		sid.decode(LaStationNamingConvention.to9DigitRoutineCount("212341"), JALDAVORegionalHierarchy.instance);
		assertEquals("212341", sid.toStationId(0));
	}
}
