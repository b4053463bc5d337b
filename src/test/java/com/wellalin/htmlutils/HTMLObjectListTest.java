package com.wellalin.htmlutils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTMLObjectListTest {

	@Test
	void ruleIsWrittenWithItsStyle() {
		HTMLObjectList list = new HTMLObjectList();
		list.addHR();
		list.addHR().setStyle(2, "red");

		String html = HTMLRenderer.toString(list);

		// an unstyled rule stays bare; the styled one carries its height, colour and no border
		assertTrue(html.startsWith("<hr/><hr style=\""), html);
		assertTrue(html.endsWith("\"/>"), html);
		assertTrue(html.contains("height:2px;"), html);
		assertTrue(html.contains("background-color:red;"), html);
		assertTrue(html.contains(" color:red;") || html.contains("\"color:red;"), html);
		assertTrue(html.contains("border-style:none;"), html);
	}
}
