/*
 * Turns time filter XML from a file, a path, bytes, a string or a stream into objects, with every
 * entry point passing its input on to read(InputStream). That method parses the document, refusing
 * any DOCTYPE, and picks the result by the root tag. toFilter builds a TimeFilter and its rules,
 * and toGroup builds a TimeFilterGroup from attributes. Both look only at direct child elements,
 * found through children.
 */
package com.wellalin.traffic.common;

import bias.security.ResourceList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML written by {@link TimeFilterXMLWriter}. What is returned depends on the root
 * element: a {@link TimeFilter} for &lt;timefilter&gt;, a List of TimeFilter for
 * &lt;timefilters&gt;, and a {@link ResourceList} of {@link TimeFilterGroup} for
 * &lt;timefiltergroups&gt;.
 */
public class TimeFilterXMLReader {

	/**
	 * The stream is closed in the finally block even when parsing throws.
	 */
	public Object readFromFile(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	public Object readFromFile(String filename) throws Exception {
		return readFromFile(new File(filename));
	}

	public Object read(byte[] xml) throws Exception {
		return read(new ByteArrayInputStream(xml));
	}

	public Object read(String xml) throws Exception {
		// The text is encoded as UTF-8, so an XML declaration naming another encoding would not
		// match these bytes.
		return read(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException if the root element is not a time filter element
	 */
	public Object read(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		// With this feature set, a document holding any DOCTYPE fails to parse, so no DTD or
		// entity declarations are read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(in).getDocumentElement();
		String tag = root.getTagName();
		if (tag.equals(TimeFilterXMLWriter.TAG_FILTER)) {
			return toFilter(root);
		}
		if (tag.equals(TimeFilterXMLWriter.TAG_FILTERS)) {
			List<TimeFilter> result = new ArrayList<TimeFilter>();
			// Other elements under the root are skipped, and a root with no timefilter children
			// gives an empty list.
			for (Element e : children(root, TimeFilterXMLWriter.TAG_FILTER)) {
				result.add(toFilter(e));
			}
			return result;
		}
		if (tag.equals(TimeFilterXMLWriter.TAG_GROUPS)) {
			ResourceList result = new ResourceList();
			for (Element e : children(root, TimeFilterXMLWriter.TAG_GROUP)) {
				result.add(toGroup(e));
			}
			return result;
		}
		throw new IllegalArgumentException("Not a time filter document: <" + tag + ">");
	}

	private TimeFilter toFilter(Element e) {
		TimeFilterGroupLevel level = null;
		String levelId = attribute(e, TimeFilterXMLWriter.ATT_LEVEL);
		// A missing or empty level attribute leaves the level null rather than being passed to
		// fromString.
		if (levelId != null && levelId.length() > 0) {
			level = TimeFilterGroupLevel.fromString(levelId);
		}
		TimeFilter result = new TimeFilter(attribute(e, TimeFilterXMLWriter.ATT_PROTOTYPE), level);
		result.setObjectId(attribute(e, TimeFilterXMLWriter.ATT_OBJECTID));
		for (Element r : children(e, TimeFilterXMLWriter.TAG_RULE)) {
			TimeFilterRule rule = new TimeFilterRule();
			// from and to are required: getAttribute returns "" for a missing attribute, and
			// parsing "" throws NumberFormatException.
			rule.setBounds(Long.parseLong(r.getAttribute(TimeFilterXMLWriter.ATT_FROM).trim()),
					Long.parseLong(r.getAttribute(TimeFilterXMLWriter.ATT_TO).trim()));
			rule.setDescription(attribute(r, TimeFilterXMLWriter.ATT_DESC));
			result.add(rule);
		}
		// Sorting happens once, after every rule is added, whatever their order in the file.
		result.sort();
		return result;
	}

	private TimeFilterGroup toGroup(Element e) {
		TimeFilterGroup result = new TimeFilterGroup();
		// getAttribute is used here, so a missing name becomes "" rather than null.
		result.setName(e.getAttribute(TimeFilterXMLWriter.ATT_NAME));
		result.setDescription(attribute(e, TimeFilterXMLWriter.ATT_DESC));
		String level = attribute(e, TimeFilterXMLWriter.ATT_LEVEL);
		if (level != null && level.length() > 0) {
			result.setLevel(level);
		}
		String purpose = attribute(e, TimeFilterXMLWriter.ATT_PURPOSE);
		// The text must match a constant name exactly; valueOf throws IllegalArgumentException for
		// anything else, including "".
		if (purpose != null) {
			result.setPurpose(TimeFilterGroupPurpose.valueOf(purpose));
		}
		result.setOwner(attribute(e, TimeFilterXMLWriter.ATT_OWNER));
		String inputs = attribute(e, TimeFilterXMLWriter.ATT_INPUTS);
		// The joined text from the writer is passed on whole.
		if (inputs != null) {
			result.setPrimaryinputs(inputs);
		}
		return result;
	}

	/**
	 * @return the attribute, or null if the element does not have it
	 */
	private static String attribute(Element e, String name) {
		// getAttribute alone returns "" for both a missing and an empty attribute, so hasAttribute
		// is checked first.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		// Only direct children are scanned, and the instanceof test skips text and comment nodes.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
