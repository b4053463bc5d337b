/*
 * Parses an in-memory NHC RSS feed into per-storm advisories and checks three things: storms are
 * grouped from item titles, storm type comes from the cyclone type and wind, and items are looked
 * up by type.
 */
package gov.noaa.nhc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class HurricaneAdvisoryReaderTest {

	/**
	 * The description goes inside CDATA, so HTML such as the graphics anchor reaches the reader as
	 * plain text; that text is checked verbatim below.
	 */
	private static String item(String title, String link, String description) {
		return "<item><title>" + title + "</title><link>" + link + "</link><description><![CDATA[" + description + "]]></description></item>";
	}

	@Test
	void groupsProductsByStormAndClassifiesMajorHurricanes() throws Exception {
		// Six items appear in this order: an outlook, Milton's summary, advisory and graphics,
		// Oscar's discussion, and Nadine's summary, whose cyclone element has no name.
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:nhc=\"https://www.nhc.noaa.gov\"><channel><title>NHC</title>"
				+ item("Atlantic Tropical Weather Outlook", "https://nhc.example/two", "Outlook")
				+ "<item><title>Summary for Hurricane Milton (AT4/AL142024)</title><link>https://nhc.example/m</link><description>s</description>"
				+ "<nhc:Cyclone><nhc:type>HURRICANE</nhc:type><nhc:name>Milton</nhc:name><nhc:wind>125 mph</nhc:wind></nhc:Cyclone></item>"
				+ item("Hurricane Milton Public Advisory Number 15", "https://nhc.example/m/pa", "<pre>text</pre>")
				+ item("Hurricane Milton Graphics", "https://nhc.example/m/gr", "<a href=\"x\"><img src=\"cone.png\"></a>")
				+ item("Post-Tropical Cyclone Oscar Forecast Discussion Number 20", "https://nhc.example/o/fd", "d")
				+ item("Summary for Hurricane Nadine (AT5/AL152024)", "https://nhc.example/n", "s").replace("</item>",
						"<nhc:Cyclone><nhc:type>HURRICANE</nhc:type><nhc:wind>90 mph</nhc:wind></nhc:Cyclone></item>")
				+ "</channel></rss>";
		// The feed is encoded as UTF-8, matching the XML declaration's default encoding.
		List<HurricaneAdvisory> storms = new HurricaneAdvisoryReader().parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

		// The storms come back in the order they first appear, so index 0 is Milton, 1 is Oscar
		// and 2 is Nadine.
		assertEquals(3, storms.size(), "the outlook is no storm");
		HurricaneAdvisory milton = storms.get(0);
		assertEquals("Milton", milton.getStormName());
		// 125 mph is category 3 or more
		assertEquals(HurricaneAdvisory.StormType.TYPE_MAJOR_HURRICANE, milton.getStormType());
		HurricaneAdvisoryItem graphics = milton.getItemWithType(HurricaneAdvisoryItemType.TYPE_GRAPHICS);
		assertEquals("https://nhc.example/m/gr", graphics.getLink());
		assertEquals("<a href=\"x\"><img src=\"cone.png\"></a>", graphics.getGraphicsBlock());
		assertNotNull(milton.getItemWithType(HurricaneAdvisoryItemType.TYPE_PUBLIC_ADVISORY));

		HurricaneAdvisory oscar = storms.get(1);
		assertEquals("Oscar", oscar.getStormName());
		assertEquals(HurricaneAdvisory.StormType.TYPE_POST_TROPICAL_CYCLONE, oscar.getStormType());
		// Oscar's only item is the discussion, so it is first in iteration and has no graphics.
		assertEquals(HurricaneAdvisoryItemType.TYPE_FORECAST_DISCUSSION, oscar.iterator().next().getItemType());
		assertNull(oscar.getItemWithType(HurricaneAdvisoryItemType.TYPE_GRAPHICS));

		assertEquals(HurricaneAdvisory.StormType.TYPE_HURRICANE, storms.get(2).getStormType(), "90 mph is category 1");
	}
}
