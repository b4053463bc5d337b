/*
 * Saves a list of estimation profiles to an XML file and loads it back. format streams each
 * profile as an element with attributes and one child per factor value. parse reads that layout
 * through DOM into new profiles. Name, group, desc and datatype are left out when their getters
 * return null and come back as null on read. Values are matched by position, so the reader fills
 * at most p.size() slots of the profile built from the period.
 */
package com.wellalin.traffic.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads traffic factor profiles as XML:
 * 
 * <pre>
 * &lt;estimationprofiles&gt;
 *   &lt;profile name="sd_2020_fg_North" group="North" desc="Seasonal and Daily 2020 : North"
 *      period="SeasonalAndDaily" datatype="volume" year="2020" groupno="0" tableinfo=""&gt;
 *     &lt;value&gt;1.02&lt;/value&gt; ... one per value of the factor type, in order
 *   &lt;/profile&gt;
 * &lt;/estimationprofiles&gt;
 * </pre>
 */
public class EstimationProfileIO {

	private static final String TAG_PROFILES = "estimationprofiles";
	private static final String TAG_PROFILE = "profile";
	private static final String TAG_VALUE = "value";

	public void format(EstimationProfileList profiles, String filename) throws Exception {
		// The finally block closes this writer even if XML writing fails, because
		// XMLStreamWriter.close does not close the underlying output.
		Writer w = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8);
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(w);
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement(TAG_PROFILES);
			for (EstimationProfile p : profiles) {
				xml.writeStartElement(TAG_PROFILE);
				writeNotNull(xml, "name", p.getName());
				writeNotNull(xml, "group", p.getStationGroupName());
				writeNotNull(xml, "desc", p.getDescription());
				xml.writeAttribute("period", p.getPeriod().getId());
				writeNotNull(xml, "datatype", p.getDatatype());
				xml.writeAttribute("year", Integer.toString(p.getYear()));
				xml.writeAttribute("groupno", Integer.toString(p.getGroup()));
				xml.writeAttribute("tableinfo", p.getTableInfoAsString());
				for (int i = 0; i < p.size(); i++) {
					xml.writeStartElement(TAG_VALUE);
					// Double.toString keeps full precision, e.g. 1.02 is written as "1.02", so
					// parseDouble restores the same value.
					xml.writeCharacters(Double.toString(p.getValue(i)));
					xml.writeEndElement();
				}
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		} finally {
			w.close();
		}
	}

	/**
	 * @throws IllegalArgumentException if the file is not a list of profiles, or a profile has
	 * an unknown factor type
	 */
	public EstimationProfileList parse(String filename) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With entity expansion off and any DOCTYPE rejected by the parser, a file cannot pull in
		// external or expanded entities.
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root;
		InputStream in = new FileInputStream(new File(filename));
		try {
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
		if (!root.getTagName().equals(TAG_PROFILES)) {
			throw new IllegalArgumentException("Not a list of estimation profiles: <" + root.getTagName() + ">");
		}
		EstimationProfileList result = new EstimationProfileList();
		// getElementsByTagName finds profile elements at any depth below the root, in document
		// order.
		NodeList nodes = root.getElementsByTagName(TAG_PROFILE);
		for (int n = 0; n < nodes.getLength(); n++) {
			Element e = (Element) nodes.item(n);
			// The factor type from the period attribute fixes how many values the profile holds;
			// an unknown id throws IllegalArgumentException as documented above.
			EstimationProfile p = new EstimationProfile(EstimationProfile.FactorType.fromId(e.getAttribute("period")));
			p.setNames(attribute(e, "name"), attribute(e, "group"));
			p.setDescription(attribute(e, "desc"));
			// datatype is set only when present, so a missing attribute keeps whatever the
			// constructor set instead of becoming null.
			if (e.hasAttribute("datatype")) {
				p.setDatatype(e.getAttribute("datatype"));
			}
			p.setYearAndGroup(toInt(attribute(e, "year")), toInt(attribute(e, "groupno")));
			p.setTableInfoAsString(attribute(e, "tableinfo"));
			int i = 0;
			NodeList children = e.getChildNodes();
			// Only direct value children are read, in order; extras beyond p.size() are ignored
			// and missing ones leave their slots unchanged.
			for (int c = 0; c < children.getLength() && i < p.size(); c++) {
				Node child = children.item(c);
				if (child instanceof Element && ((Element) child).getTagName().equals(TAG_VALUE)) {
					p.setValue(i++, Double.parseDouble(child.getTextContent().trim()));
				}
			}
			result.add(p);
		}
		return result;
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static int toInt(String value) {
		// Null or "" gives 0, e.g. year="" reads as 0; other text is trimmed, and non-numeric text
		// throws NumberFormatException.
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	private static void writeNotNull(XMLStreamWriter xml, String name, String value) throws Exception {
		if (value != null) {
			xml.writeAttribute(name, value);
		}
	}
}
