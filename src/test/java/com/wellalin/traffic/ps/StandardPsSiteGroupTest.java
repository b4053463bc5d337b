package com.wellalin.traffic.ps;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StandardPsSiteGroupTest {

	@Test
	void removingAGroupFromASitesListKeepsAGroupWhoseNameEndsWithIt() {
		// a SITEGROUPLIST as the Arc setup keeps it, when the group "A" is removed
		StandardPsSiteGroup.CSVGroupNameEncoder list = new StandardPsSiteGroup.CSVGroupNameEncoder("bigA,A,B");
		// bigA ends with A but stays, and the list keeps a trailing comma after B.
		assertTrue(list.removeGroup("A"));
		assertEquals("bigA,B,", list.toString());
	}
}
