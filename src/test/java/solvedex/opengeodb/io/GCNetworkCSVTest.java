/*
 * Prints one segment as CSV with a header row and finds each value by the index of its column
 * name, so the test does not depend on the column order.
 */
package solvedex.opengeodb.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import solvedex.traffic.network.GCNetworkPoint;
import solvedex.traffic.network.GCNetworkSegment;

class GCNetworkCSVTest {

	@Test
	void eachHeaderNameStandsAboveItsColumn() throws Exception {
		GCNetworkPoint a = new GCNetworkPoint();
		a.getCoordinate().setLatLng(-37.80, 144.90);
		GCNetworkPoint b = new GCNetworkPoint();
		b.getCoordinate().setLatLng(-37.80, 144.91);
		GCNetworkSegment s = new GCNetworkSegment(7L, a, b);
		s.sourceID = "M1:2";
		s.attributes.description = "Main St";
		StringWriter text = new StringWriter();
		new GCNetworkCSV().printSegments(new PrintWriter(text), List.of(s), true, null);

		String[] lines = text.toString().split("\\R");
		List<String> header = List.of(lines[0].split(","));
		String[] row = lines[1].split(",");
		// The source id M1:2 appears as M1 in this column, and the description is written in
		// quotes.
		assertEquals("M1", row[header.indexOf("SourceID")]);
		assertEquals("\"Main St\"", row[header.indexOf("Description")]);
	}
}
