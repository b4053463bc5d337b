package com.ixnovia.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A PrintWriter that writes XML (and HTML) markup. Tag text and attribute values are escaped
 * ("filtered") unless filtering is switched off with setFilterText(false); writeNoFilter
 * always writes its text as given. A start tag does not end its line; end tags and whole
 * elements do. Attribute maps may be null and are written in their iteration order; entries
 * with a null value are left out.
 */
public class XMLWriter extends PrintWriter {

	/**
	 * Used by the writeTag calls that take no filter flag. Attribute values are escaped
	 * regardless.
	 */
	private boolean filterText = true;

	public XMLWriter(Writer out) {
		super(out);
	}

	/** Text written to a stream is encoded as UTF-8. */
	public XMLWriter(OutputStream out) {
		// autoFlush is off, so nothing reaches the stream until flush or close.
		this(out, false);
	}

	public XMLWriter(OutputStream out, boolean autoFlush) {
		super(new OutputStreamWriter(out, StandardCharsets.UTF_8), autoFlush);
	}

	/**
	 * Switches escaping of tag text on or off; attribute values are always escaped.
	 */
	public void setFilterText(boolean filter) {
		this.filterText = filter;
	}

	/** Writes {@code <?xml version="..." encoding="..."?>}. */
	public void writeXMLDescriptor(String version, String encoding) {
		print("<?xml version=\"");
		print(version);
		print("\" encoding=\"");
		print(encoding);
		println("\"?>");
	}

	/** Writes the processing instruction that links an XSL style sheet. */
	public void writeXSL(String href) {
		print("<?xml-stylesheet type=\"text/xsl\" href=\"");
		print(StringTool.toXML(href));
		println("\"?>");
	}

	/** Writes {@code <!-- text -->}; a "--" inside the text is broken up. */
	public void writeComment(String text) {
		print("<!-- ");
		// The lookahead adds a space after each '-' that another '-' follows, since XML comments
		// may not contain "--". So "a--b" becomes "a- -b" and "---" becomes "- - -".
		print(text == null ? "" : text.replaceAll("-(?=-)", "- "));
		println(" -->");
	}

	/** Writes the text as given, without escaping and without a line end. */
	public void writeNoFilter(Object text) {
		print(text);
	}

	public void writeOpenTag(String name) {
		writeOpenTag(name, null, false);
	}

	public void writeOpenTag(String name, Map<?, ?> attributes) {
		writeOpenTag(name, attributes, false);
	}

	/**
	 * Writes a start tag with its attributes, without a line end, so that text written next is
	 * the element's first child. With close true it is written as an empty element
	 * ({@code <name a="b"/>}, ending the line) that needs no writeCloseTag.
	 */
	public void writeOpenTag(String name, Map<?, ?> attributes, boolean close) {
		startTag(name, attributes);
		if (close) {
			println("/>");
		} else {
			print('>');
		}
	}

	public void writeCloseTag(String name) {
		print("</");
		print(name);
		println('>');
	}

	public void writeTag(String name, String text) {
		writeTag(name, null, text, filterText);
	}

	public void writeTag(String name, long value) {
		// Numbers and booleans have no characters to escape, so their text is written unfiltered.
		writeTag(name, null, Long.toString(value), false);
	}

	public void writeTag(String name, double value) {
		writeTag(name, null, Double.toString(value), false);
	}

	public void writeTag(String name, boolean value) {
		writeTag(name, null, Boolean.toString(value), false);
	}

	public void writeTag(String name, Map<?, ?> attributes, String text) {
		writeTag(name, attributes, text, filterText);
	}

	/**
	 * Writes a whole element on one line: {@code <name a="b">text</name>}. Null text gives the
	 * empty element {@code <name a="b"/>}; "" gives a start and an end tag with nothing between,
	 * as HTML needs for elements such as a, canvas and textarea. filter tells whether the text is
	 * escaped.
	 */
	public void writeTag(String name, Map<?, ?> attributes, String text, boolean filter) {
		startTag(name, attributes);
		if (text == null) {
			println("/>");
			return;
		}
		print('>');
		print(filter ? StringTool.toXML(text) : text);
		print("</");
		print(name);
		println('>');
	}

	/**
	 * Writes each entry of the map as {@code <name name="key">value</name>}.
	 */
	public void writeSimplePropertiesText(String name, Map<?, ?> properties) {
		if (properties == null) {
			return;
		}
		for (Map.Entry<?, ?> e : properties.entrySet()) {
			// Each key becomes the name attribute and is escaped there. The value is escaped only
			// when filterText is on.
			writeTag(name, Map.of("name", String.valueOf(e.getKey())),
					e.getValue() == null ? null : e.getValue().toString());
		}
	}

	private void startTag(String name, Map<?, ?> attributes) {
		print('<');
		print(name);
		if (attributes != null) {
			for (Map.Entry<?, ?> e : attributes.entrySet()) {
				// Entries with a null key or value are dropped, so optional attributes can be put
				// into the map unconditionally.
				if (e.getKey() == null || e.getValue() == null) {
					continue;
				}
				print(' ');
				// Only the attribute value is escaped; the key is written as it is.
				print(e.getKey());
				print("=\"");
				print(StringTool.toXML(e.getValue().toString()));
				print('"');
			}
		}
	}
}
