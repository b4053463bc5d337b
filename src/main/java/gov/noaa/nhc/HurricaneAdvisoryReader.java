package gov.noaa.nhc;

import bias.app.BIASConfiguration;

import com.ixnovia.io.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the storms and their products from the National Hurricane Center's RSS feed of a basin.
 * Each item names its storm and product in its title ("Hurricane Milton Public Advisory Number
 * 15", "Summary for Hurricane Milton (AT4/AL142024)"); items of the same storm are gathered into
 * one advisory, and other items (the tropical weather outlook) are passed over. The storm's type
 * is the one its summary gives in nhc:type, else the one its first item names; a hurricane whose
 * summary gives sustained winds (nhc:wind) of 111 mph or more is a major hurricane. The feeds'
 * address is the setting noaa.nhc.url, e.g. https://www.nhc.noaa.gov/.
 */
public class HurricaneAdvisoryReader {

	/** the setting that holds the NHC site's base URL */
	public static final String URL_SETTING = "noaa.nhc.url";

	/**
	 * Group 1 is the storm between "Summary for" and the parenthesised identifier, e.g. "Hurricane
	 * Milton" from "Summary for Hurricane Milton (AT4/AL142024)". The lazy group keeps trailing
	 * spaces out of it.
	 */
	private static final Pattern SUMMARY = Pattern.compile("^\\s*Summary\\s+for\\s+(.*?)\\s*(\\(.*\\))?\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches the first number followed by "mph", e.g. 120 from "120 mph".
	 */
	private static final Pattern MPH = Pattern.compile("(\\d+)\\s*mph", Pattern.CASE_INSENSITIVE);

	/**
	 * Fetches the basin's feed.
	 *
	 * @return the storms of the basin that have a product of the type, in feed order
	 */
	public List<HurricaneAdvisory> getAdvisoriesWithItemType(HurricaneAdvisoryBasin basin, HurricaneAdvisoryItemType type) throws IOException {
		List<HurricaneAdvisory> all;
		// The feed path is appended to the setting's value as it stands. The stream is closed even
		// when parsing fails.
		try (InputStream in = new HttpUtils().get(BIASConfiguration.getServerUrl(URL_SETTING, "NHC site") + basin.feed, null)) {
			all = parse(in);
		}
		List<HurricaneAdvisory> result = new ArrayList<>();
		// Filtering after parsing keeps the feed order of the storms that remain.
		for (HurricaneAdvisory a : all) {
			if (a.getItemWithType(type) != null) {
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * @return the storms of an NHC feed, in the order their first items appear
	 */
	List<HurricaneAdvisory> parse(InputStream feed) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Needed for textNS: without namespace awareness, elements have no namespace URI and
			// the nhc: values are never found.
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(feed);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Not an NHC RSS feed", e);
		}
		// Storms are keyed by the upper-cased name and kept in the order each storm first appears.
		Map<String, HurricaneAdvisory> storms = new LinkedHashMap<>();
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String title = text(item, "title");
			HurricaneAdvisoryItemType itemType;
			String storm;
			Matcher m = SUMMARY.matcher(title);
			if (m.matches()) {
				itemType = HurricaneAdvisoryItemType.TYPE_SUMMARY;
				storm = m.group(1);
			} else {
				storm = title;
				itemType = null;
			}
			// Items whose storm text does not start with a storm type, such as the outlook, are
			// skipped.
			HurricaneAdvisory.StormType stormType = HurricaneAdvisory.StormType.startOf(storm);
			if (stormType == null) {
				continue;
			}
			// the words after the type: the storm's name, then the product
			String rest = storm.trim().substring(typeLength(storm, stormType)).trim();
			// E.g. "Hurricane Milton Public Advisory Number 15" gives the name "Milton" and the
			// product "Public Advisory Number 15".
			int space = rest.indexOf(' ');
			String name = space < 0 ? rest : rest.substring(0, space);
			if (name.isEmpty()) {
				continue;
			}
			// Only non-summary items take their type from the product words. A title with no
			// product passes "".
			if (itemType == null) {
				itemType = HurricaneAdvisoryItemType.fromProduct(space < 0 ? "" : rest.substring(space + 1).trim());
			}
			String key = name.toUpperCase();
			HurricaneAdvisory advisory = storms.get(key);
			// The first item of a storm fixes the spelling of its name and its starting type.
			if (advisory == null) {
				advisory = new HurricaneAdvisory(stormType, name);
				storms.put(key, advisory);
			}
			advisory.add(new HurricaneAdvisoryItem(itemType, title, text(item, "link"), text(item, "description")));
			// Only summaries carry nhc:Cyclone values, and they may change the type set above.
			if (itemType == HurricaneAdvisoryItemType.TYPE_SUMMARY) {
				applyCyclone(item, advisory);
			}
		}
		return new ArrayList<>(storms.values());
	}

	/**
	 * Takes the storm's type and winds from the summary's nhc:Cyclone element.
	 */
	private static void applyCyclone(Element item, HurricaneAdvisory advisory) {
		String type = textNS(item, "type");
		HurricaneAdvisory.StormType stormType = type == null ? null : HurricaneAdvisory.StormType.startOf(type);
		if (stormType != null) {
			advisory.setStormType(stormType);
		}
		String wind = textNS(item, "wind");
		// The wind is weighed after nhc:type is applied, and it can only raise a hurricane to
		// major.
		if (wind != null && advisory.getStormType() == HurricaneAdvisory.StormType.TYPE_HURRICANE) {
			Matcher m = MPH.matcher(wind);
			if (m.find() && Integer.parseInt(m.group(1)) >= HurricaneAdvisory.MAJOR_HURRICANE_MPH) {
				advisory.setStormType(HurricaneAdvisory.StormType.TYPE_MAJOR_HURRICANE);
			}
		}
	}

	/** the length of the storm type's words at the start of the text, e.g. 21 for "Post-Tropical Cyclone Oscar" */
	private static int typeLength(String text, HurricaneAdvisory.StormType type) {
		String t = text.trim();
		// Hyphens count as word breaks in both the name and the text, e.g. "Post-Tropical Cyclone"
		// is three words.
		int words = type.getName().replace('-', ' ').split(" ").length;
		int pos = 0;
		for (int w = 0; w < words; w++) {
			while (pos < t.length() && (t.charAt(pos) == ' ' || t.charAt(pos) == '-')) {
				pos++;
			}
			while (pos < t.length() && t.charAt(pos) != ' ' && t.charAt(pos) != '-') {
				pos++;
			}
		}
		return pos;
	}

	/**
	 * Returns the first descendant of that name, trimmed, or "" when there is none, so titles are
	 * never null.
	 */
	private static String text(Element parent, String tag) {
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	/** the text of a child element of the nhc namespace (any namespace), by local name */
	private static String textNS(Element parent, String localName) {
		NodeList l = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < l.getLength(); i++) {
			// Elements without a namespace are skipped, so a plain RSS element with the same local
			// name is not taken.
			if (l.item(i).getNamespaceURI() != null) {
				return l.item(i).getTextContent().trim();
			}
		}
		return null;
	}
}
