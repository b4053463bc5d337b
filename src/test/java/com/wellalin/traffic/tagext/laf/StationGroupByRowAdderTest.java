/*
 * Groups station rows by road class and checks that a blank value starts a group labelled NOT
 * SPECIFIED.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.StationFieldEnum;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class StationGroupByRowAdderTest {

	@Test
	void blankRoadClassIsGroupedAsNotSpecified() {
		ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
		// Grouping by road class (RFC), with rows added to the list given here.
		StationGroupByRowAdder adder = new StationGroupByRowAdder(StationFieldEnum.RFC, null, null, rows, 3);
		// A value of a single space still counts as a new group and returns true.
		assertTrue(adder.checkProperty(" "));
		// The group's heading row ends with NOT SPECIFIED in place of the blank value.
		assertTrue(rows.get(0).getCell(0).getValue().toString().endsWith("NOT SPECIFIED"));
	}
}
