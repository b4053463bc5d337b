/*
 * Writes an AustralianStandardWIMReportResult to a stream and reads it into a fresh instance to
 * check that fields survive, and checks the XML it writes. readBack writes the field res with "\n"
 * line ends and reads the bytes into a new result.
 */
package com.wellalin.traffic.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class AustralianStandardWIMReportResultTest {

	/**
	 * JUnit builds a new test instance for each test method by default, so every test starts from
	 * an empty result.
	 */
	private final AustralianStandardWIMReportResult res = new AustralianStandardWIMReportResult();

	private AustralianStandardWIMReportResult readBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		res.writeStream(out, "\n");
		AustralianStandardWIMReportResult back = new AustralianStandardWIMReportResult();
		back.readStream(new ByteArrayInputStream(out.toByteArray()));
		return back;
	}

	@Test
	void theSpeedLimitIsReadBack() throws Exception {
		res.speedLimit = 100;
		assertEquals(100, readBack().speedLimit, 1e-9);
	}

	@Test
	void theDayOverloadsOfEachClassAreWrittenAndReadBack() throws Exception {
		// the day histogram of the second class
		res.Overloads[25].add(3);
		// One vehicle added to category 3 reads back as a count of 1 in that category.
		assertEquals(1, readBack().Overloads[25].getCategory(3).getNumber());
	}

	@Test
	void theXMLGivesTheRejectionsOfClass13() throws Exception {
		// rejections are kept by class number
		res.CLASS[13].rejections[0] = 7;
		StringWriter xml = new StringWriter();
		res.writeXML(new PrintWriter(xml));
		// The expected text uses the platform line separator, the one the PrintWriter's output is
		// matched against, so the match holds on any platform.
		String eol = System.lineSeparator();
		assertTrue(xml.toString().contains("<classid>13</classid>" + eol + "<rej1>7</rej1>"), xml.toString());
	}
}
