/*
 * Writes a grid whose first comment contains a comma and reads it back. It checks that the comma
 * stays inside that comment and does not shift the second comment.
 */
package com.wellalin.traffic.adt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class AnnualTallyGridIOTest {

	@Test
	void commentWithCommaReadsBackInPlace() throws Exception {
		AnnualTallyGrid grid = new AnnualTallyGrid(2023, 0);
		grid.place(0, 0, 5, true, AnnualTallyGrid.ACTUAL, "a,b");
		grid.place(0, 1, 6, true, AnnualTallyGrid.ACTUAL, "c");
		StringWriter text = new StringWriter();
		AnnualTallyGridIO io = new AnnualTallyGridIO("\n");
		io.write(new PrintWriter(text), grid);
		// getComments fills this 24-slot array for row 0.
		String[] comments = new String[24];
		io.read(new BufferedReader(new StringReader(text.toString()))).getComments(0, comments);
		assertEquals("a,b", comments[0]);
		assertEquals("c", comments[1]);
	}
}
