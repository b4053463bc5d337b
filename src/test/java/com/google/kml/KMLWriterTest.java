/*
 * Checks KML output in two ways. GCNetworkKML writes a network segment to a file that is parsed
 * back as a namespace-aware DOM, and KMLWriter writes a style and a placemark to a string that is
 * searched for exact fragments.
 */
package com.google.kml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ogc.SimpleFeaturesSQL;
import org.w3c.dom.Element;

import solvedex.opengeodb.io.GCNetworkKML;
import solvedex.traffic.network.GCNetworkSegment;

class KMLWriterTest {

	@Test
	void networkSegmentsBecomeKmlLineStrings(@TempDir File dir) throws Exception {
		// a segment as the network database gives it back
		GCNetworkSegment s = new GCNetworkSegment(7);
		// The & and < must be escaped in the file or parsing fails, and when read back the name
		// equals the raw string.
		s.sourceID = "Main St & <1st>";
		s.setPoints(SimpleFeaturesSQL.LINESTRING.parseLatLng("LINESTRING(151.2 -33.8,151.25 -33.85)"));

		File kml = new File(dir, "net.kml");
		new GCNetworkKML().printPointsAndSegments(kml, null, Collections.singletonList(s));

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getLocalName and getNamespaceURI return null, so the root
		// checks below need it.
		f.setNamespaceAware(true);
		org.w3c.dom.Document doc = f.newDocumentBuilder().parse(kml);
		Element root = doc.getDocumentElement();
		assertEquals("kml", root.getLocalName());
		assertEquals("http://www.opengis.net/kml/2.2", root.getNamespaceURI());
		Element placemark = (Element) root.getElementsByTagName("Placemark").item(0);
		assertEquals("Document", placemark.getParentNode().getNodeName());
		// The placemark id is the segment id given to the constructor.
		assertEquals("7", placemark.getAttribute("id"));
		assertEquals("Main St & <1st>", placemark.getElementsByTagName("name").item(0).getTextContent());
		// KML tuples are longitude,latitude,altitude
		assertEquals("151.2,-33.8,0 151.25,-33.85,0", placemark.getElementsByTagName("coordinates").item(0).getTextContent());
	}

	@Test
	void loosePlacemarksAndStylesAreHeldInOneDocument() {
		StringWriter sw = new StringWriter();
		KMLWriter w = new KMLWriter(sw);
		LineStyle ls = new LineStyle();
		ls.setColor("#ff8000");
		Style style = new Style();
		style.id = "ls_lnk";
		style.lineStyle = ls;
		w.printStyle(style);
		Placemark p = new Placemark();
		// The style URL is given without #, and the writer adds it, as checked below.
		p.styleUrl = "ls_lnk";
		p.description = "<b>a</b>";
		w.printPlacemark(p);
		w.close();
		String kml = sw.toString();
		assertTrue(kml.contains("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n  <Style id=\"ls_lnk\">"));
		// KML colours are aabbggrr
		assertTrue(kml.contains("<color>ff0080ff</color>"));
		assertTrue(kml.contains("<styleUrl>#ls_lnk</styleUrl>"));
		assertTrue(kml.contains("<description><![CDATA[<b>a</b>]]></description>"));
		assertTrue(kml.endsWith("</Document>\n</kml>\n"));
	}
}
