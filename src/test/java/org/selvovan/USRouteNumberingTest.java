package org.selvovan;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.RouteIdType;
import com.wellalin.traffic.common.RouteNumber;

import org.junit.jupiter.api.Test;

class USRouteNumberingTest {

	/** The format tokens given to init pad interstate numbers to three digits. */
	@Test
	void formatUsesTheFormatGivenToInit() throws Exception {
		USRouteNumbering numbering = new USRouteNumbering();
		numbering.init(null, "I|-|3|US| |-1|SH| |-1|CO| |-1|");
		RouteNumber rn = new RouteNumber();
		rn.set(null, RouteIdType.interstate);
		rn.setNumber(95, 0);
		assertEquals("I-095", numbering.format(rn));
	}
}
