package com.wellalin.traffic.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a user defined set of traffic volume bands, kept as the XML file "&lt;id&gt;.xml":
 * 
 * <pre>
 * &lt;volumebands name="AADT" details="AADT bands for maps" reference="" statistic="aadt" application="pubband"&gt;
 *   &lt;band name="Low" upper="1000" color="#00FF00" size="6" opacity="80"/&gt;
 *   &lt;band name="High" upper="100000"/&gt;
 * &lt;/volumebands&gt;
 * </pre>
 * 
 * Bands are listed from the lowest up; each starts where the one before it ends.
 */
public class TrafficBandsIO {

	private static final String EXTENSION = ".xml";

	/**
	 * @return the id of the band set kept in the file: its name without the extension
	 */
	public static String getIdFromFilename(File file) {
		String name = file.getName();
		// The extension check ignores case, so "Bands.XML" gives "Bands". A name with another
		// extension comes back whole.
		return name.toLowerCase().endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
	}

	public TrafficVolumeGroupSet read(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		// A file with a DOCTYPE fails to parse, so no DTD or external entity is loaded.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root;
		InputStream in = new FileInputStream(file);
		try {
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
		TrafficVolumeGroupSet result = new TrafficVolumeGroupSet();
		// The id comes from the file name, not from the XML, so renaming the file changes the id.
		result.setId(getIdFromFilename(file));
		result.setDescriptions(attribute(root, "name"), attribute(root, "details"));
		result.setReference(attribute(root, "reference"));
		result.setDefaultStatistic(attribute(root, "statistic"));
		String application = attribute(root, "application");
		if (application != null) {
			// Must be a constant name exactly; an unknown one throws IllegalArgumentException.
			result.setTableApplication(CodeTable.CodeTableApplication.valueOf(application));
		}
		// Band elements are found at any depth, in document order, and added in that order.
		NodeList bands = root.getElementsByTagName("band");
		for (int i = 0; i < bands.getLength(); i++) {
			Element b = (Element) bands.item(i);
			// upper is required: a missing one reads as "" and throws NumberFormatException. A
			// missing name is passed as null.
			TrafficVolumeGroupSet.VolumeGroup group = result.addGroup(attribute(b, "name"), Double.parseDouble(b.getAttribute("upper").trim()));
			if (b.hasAttribute("color")) {
				group.setSymbolColor(b.getAttribute("color"));
			}
			if (b.hasAttribute("size")) {
				group.setSymbolSize(Integer.parseInt(b.getAttribute("size").trim()));
			}
			if (b.hasAttribute("opacity")) {
				group.setSymbolOpacity(Integer.parseInt(b.getAttribute("opacity").trim()));
			}
		}
		return result;
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
