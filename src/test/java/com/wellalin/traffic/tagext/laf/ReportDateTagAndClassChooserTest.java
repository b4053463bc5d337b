/*
 * printYearControl with its last argument true must offer an "All" option. The control is rendered
 * to HTML and searched for the option text between tags.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ReportDateTagAndClassChooserTest {

	@Test
	void yearControlOffersAllYearsWhenAsked() throws Exception {
		StringWriter html = new StringWriter();
		HTMLRenderer.render(html, new ReportDateTagAndClassChooser(new User("admin")).printYearControl(2020, null, true));
		assertTrue(html.toString().contains(">All<"), html.toString());
	}
}
