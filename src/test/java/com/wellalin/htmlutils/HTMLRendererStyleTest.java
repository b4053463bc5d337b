/*
 * Renders small tables and forms to HTML and checks the inline CSS and attributes written for
 * them. The cases are cell text, background and border styles, no style attribute when nothing is
 * set, and a form's hidden field with an onclick anchor.
 */
package com.wellalin.htmlutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTMLRendererStyleTest {

	@Test
	void cellStyleIsWrittenAsInlineCss() {
		HTMLTable table = new HTMLTable(1, 1);
		HTMLTableCell cell = table.getBodyRow(0).getCell(0);
		cell.setValue("12");
		CSSTextStyle text = cell.getCellStyle().textStyle;
		text.setTextAlign(CSS_Constants.right);
		text.noWrap();
		// The colour is six hex digits given as chars and written with a leading #.
		cell.getCellStyle().backgroundStyle.setBackgroundColor(new char[] { 'f', 'f', '7', 'f', '7', 'f' });
		// a bottom border only: the other sides must be drawn at width 0, not at the default width
		cell.getCellStyle().boxStyle.borderStyle.setOneBorder(2, 1, "solid", "black");

		String html = HTMLRenderer.toString(table);

		assertTrue(html.contains("text-align:right;"), html);
		assertTrue(html.contains("white-space:nowrap;"), html);
		assertTrue(html.contains("background-color:#ff7f7f;"), html);
		// Side 2 with width 1 comes out as the bottom border.
		assertTrue(html.contains("border-bottom-width:1px;"), html);
		assertTrue(html.contains("border-top-width:0px;"), html);
		assertTrue(html.contains("border-style:solid;"), html);
	}

	@Test
	void unmodifiedStylesWriteNothing() {
		HTMLTable table = new HTMLTable(1, 1);
		// Fetching the style without setting anything leaves it out of the output.
		table.getBodyRow(0).getCell(0).getCellStyle();
		assertFalse(HTMLRenderer.toString(table).contains("style="));
	}

	@Test
	void onclickAnchorAndFormHiddenFields() {
		HTMLForm form = new HTMLForm();
		form.setAction("op.jsp");
		form.getHiddenFields().put("actionid", "save");
		// An anchor whose action is an onclick script rather than a link.
		form.innerObject = HTMLAnchor.createAsOnclick("Go", "doIt()");

		String html = HTMLRenderer.toString(form);

		assertTrue(html.contains("action=\"op.jsp\""), html);
		assertTrue(html.contains("name=\"actionid\""), html);
		assertTrue(html.contains("value=\"save\""), html);
		assertTrue(html.contains("href=\"#\""), html);
		// The script is written with a closing semicolon added, and the href is #.
		assertTrue(html.contains("onclick=\"doIt();\""), html);
		// Hidden fields come before the form's inner object.
		assertTrue(html.indexOf("actionid") < html.indexOf("doIt()"), html);
	}
}
