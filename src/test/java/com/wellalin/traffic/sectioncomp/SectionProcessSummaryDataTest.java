/*
 * totalStations adds every cell of both rows of stations_with_datatype: 4 and 2 in row 0 plus 3 in
 * row 1 give 9.
 */
package com.wellalin.traffic.sectioncomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SectionProcessSummaryDataTest {

	@Test
	void totalStationsSumsBothRowsAndEveryCategory() {
		SectionProcessSummaryData data = new SectionProcessSummaryData(2023);
		data.stations_with_datatype[0][VCW.V.ordinal()] = 4;
		data.stations_with_datatype[0][VCW.C.ordinal()] = 2;
		data.stations_with_datatype[1][VCW.W.ordinal()] = 3;
		assertEquals(9, data.totalStations());
	}
}
