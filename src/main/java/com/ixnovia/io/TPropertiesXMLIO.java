package com.ixnovia.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.apputils.TPropertyType;

/**
 * Stores a {@link TProperties} tree as XML and reads it back:
 *
 * <pre>
 * &lt;properties&gt;
 *   &lt;property id="limit_type" title="Speed limit type" units="_string"&gt;truck&lt;/property&gt;
 *   &lt;properties name="limit_data"&gt; ... &lt;/properties&gt;
 * &lt;/properties&gt;
 * </pre>
 *
 * A property without a value is written as an empty element without text; title, help and
 * units are written only when set.
 */
public class TPropertiesXMLIO {

	private static final String TAG_LIST = "properties";
	private static final String TAG_PROPERTY = "property";

	public static void storeToXML(TProperties props, File f) throws IOException {
		// try-with-resources closes the writer, and with it the file stream, even when writing
		// throws.
		try (XMLWriter out = new XMLWriter(new FileOutputStream(f))) {
			out.writeXMLDescriptor("1.0", "UTF-8");
			write(out, props);
			// PrintWriter swallows IOExceptions, so checkError after flush is the only sign that
			// the write failed.
			out.flush();
			if (out.checkError()) {
				throw new IOException("Could not write " + f);
			}
		}
	}

	public static TProperties loadFromXML(File f) throws IOException {
		TProperties result = new TProperties();
		read(parse(f), result);
		return result;
	}

	/**
	 * Reads the file into an existing list, replacing entries of the same id. A file that does
	 * not exist leaves the list as it is.
	 * @return the list
	 */
	public static TProperties loadFromXML(File f, TProperties into) throws IOException {
		if (f.exists()) {
			read(parse(f), into);
		}
		return into;
	}

	private static void write(XMLWriter out, TProperties props) {
		Map<String, String> attributes = new LinkedHashMap<>();
		if (props.getName() != null) {
			attributes.put("name", props.getName());
		}
		out.writeOpenTag(TAG_LIST, attributes);
		out.println();
		for (Object o : props) {
			if (o instanceof TProperties) {
				write(out, (TProperties) o);
			} else {
				TProperty p = (TProperty) o;
				Map<String, String> a = new LinkedHashMap<>();
				a.put("id", p.getId());
				a.put("title", p.getTitle());
				a.put("help", p.getHelp());
				// Units are stored by enum constant name and read back with valueOf, so renaming a
				// constant makes existing files fail to load.
				a.put("units", p.getUnits() == null ? null : p.getUnits().name());
				// A null value is written as an empty element. A "" value is written as a start
				// and an end tag with nothing between. Neither has child nodes, so read leaves
				// both unset.
				out.writeTag(TAG_PROPERTY, a, p.getValue(), true);
			}
		}
		out.writeCloseTag(TAG_LIST);
	}

	private static Element parse(File f) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// A DOCTYPE makes the parse fail, so no entity declared inside the file is resolved or
			// expanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(f).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			// Configuration and parse errors reach callers only as IOException, with the cause
			// kept.
			throw new IOException("Cannot read properties from " + f + ": " + ex.getMessage(), ex);
		}
	}

	private static void read(Element list, TProperties into) {
		// Text, whitespace and comments between elements are skipped. Elements with other tag
		// names are ignored.
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if (e.getTagName().equals(TAG_LIST)) {
				// DOM getAttribute gives "" for a missing attribute, so an unnamed list reads back
				// with the name "" rather than null.
				TProperties sub = new TProperties(e.getAttribute("name"));
				read(e, sub);
				into.put(sub);
			} else if (e.getTagName().equals(TAG_PROPERTY)) {
				TProperty p = new TProperty(e.getAttribute("id"));
				if (e.hasAttribute("title")) {
					p.setTitle(e.getAttribute("title"));
				}
				if (e.hasAttribute("help")) {
					p.setHelp(e.getAttribute("help"));
				}
				if (e.hasAttribute("units")) {
					// An unknown units name makes valueOf throw IllegalArgumentException, which
					// ends the whole load.
					p.setUnits(TPropertyType.valueOf(e.getAttribute("units")));
				}
				if (e.hasChildNodes()) {
					p.setValue(e.getTextContent());
				}
				into.put(p);
			}
		}
	}
}
