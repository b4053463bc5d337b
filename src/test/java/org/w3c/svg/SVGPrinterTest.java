package org.w3c.svg;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.trafficserver.screens.SVGNetworkObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import solvedex.traffic.network.GCNetworkSegment;

class SVGPrinterTest {

	@Test
	void segmentDrawingIsAnSvgDocument() throws Exception {
		GCNetworkSegment s = new GCNetworkSegment(1);
		s.setPoints(java.util.Arrays.asList(new double[] { -33.8, 151.2 }, new double[] { -33.801, 151.201 }));
		SVG svg = new SVGNetworkObjectBuilder().toSVG(s);

		StringWriter sw = new StringWriter();
		SVGNetworkObjectBuilder.print(svg, new PrintWriter(sw));
		String text = sw.toString();
		assertTrue(text.contains("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">"));

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the DOM gives no namespace URI, and the root check below
		// would fail.
		f.setNamespaceAware(true);
		// The DOCTYPE names a DTD on w3.org. This Xerces feature stops the parser from loading it.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		Element root = doc.getDocumentElement();
		assertEquals("http://www.w3.org/2000/svg", root.getNamespaceURI());
		assertEquals("1.1", root.getAttribute("version"));
		// The viewBox holds min-x, min-y, width and height, so index 3 is the height.
		String[] viewBox = root.getAttribute("viewBox").split(" ");
		assertEquals(4, viewBox.length);
		// about 90 m east and 111 m north at one meter per pixel, with 10 px padding each side
		assertEquals(111 + 20, Double.parseDouble(viewBox[3]), 2);
		Element line = (Element) doc.getElementsByTagName("line").item(0);
		// This is compared as text, so the attribute must read 2, not 2.0.
		assertEquals("2", line.getAttribute("stroke-width"));
		assertEquals(3, doc.getElementsByTagName("circle").getLength());
		// SVG's y grows downward: the northern end is drawn above the southern one
		assertTrue(Double.parseDouble(line.getAttribute("y1")) < Double.parseDouble(line.getAttribute("y2")), text);
	}

	@Test
	void aSegmentRunningSouthLiesInsideTheViewBox() {
		GCNetworkSegment s = new GCNetworkSegment(1);
		s.setPoints(java.util.Arrays.asList(new double[] { -33.8, 151.2 }, new double[] { -33.801, 151.201 }));
		SVG svg = new SVGNetworkObjectBuilder().toSVG(s);

		// the box is centred on the segment, so its northern end, half the height above the centre,
		// is 10 px below the top edge
		double heightPx = svg.viewBox.height - 20;
		// With a height of about 111 px, min-y is about -(55.5 + 10) = -65.5.
		assertEquals(-heightPx / 2 - 10, svg.viewBox.min.getY(), 1e-6);
	}
}
