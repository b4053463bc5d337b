package com.ixnovia.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLWriterTest {

	@Test
	void escapesTextAndAttributesAndKeepsElementTextExact() {
		StringWriter s = new StringWriter();
		XMLWriter xml = new XMLWriter(s);
		Map<String, Object> props = new LinkedHashMap<>();
		props.put("name", "a<b & \"c\"");
		// An attribute with a null value is left out of the tag.
		props.put("skipped", null);
		// readers take the first child of an element as its value, so nothing may come between
		// a start tag and text written straight after it
		xml.writeOpenTag("bins", props);
		xml.write("5");
		xml.writeCloseTag("bins");
		xml.writeTag("desc", "x < y");
		// Null text with no attributes gives a self-closing tag, while an empty string below gives
		// an open and close pair.
		xml.writeTag("none", null, null);
		xml.writeTag("a", null, "", false);
		xml.writeTag("count", 7L);
		// This text is written unescaped, and no line separator follows it.
		xml.writeNoFilter("<br/>");
		xml.flush();
		assertEquals("<bins name=\"a&lt;b &amp; &quot;c&quot;\">5</bins>" + System.lineSeparator()
				+ "<desc>x &lt; y</desc>" + System.lineSeparator()
				+ "<none/>" + System.lineSeparator()
				+ "<a></a>" + System.lineSeparator()
				+ "<count>7</count>" + System.lineSeparator()
				+ "<br/>", s.toString());
	}
}
