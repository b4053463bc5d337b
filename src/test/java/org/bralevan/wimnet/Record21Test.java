package org.bralevan.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.Vehicle;

import org.junit.jupiter.api.Test;

class Record21Test {

	/** A headway of 2500 ms is under a programmed headway bin of 30 (3.0 s), but not under 2 s. */
	@Test
	void headwayUnderTheProgrammedBinIsCounted() {
		Record21 rec = new Record21();
		rec.H_HeadwayBin = 30;
		rec.add(new Vehicle(), 2500);
		assertEquals(1, rec.Number_of_Headway_shorter_the_programmed_headway);
		// 2500 ms is not under 2000 ms, so the two-second count stays 0.
		assertEquals(0, rec.Number_of_Headway_shorter_than_2_seconds);
	}
}
