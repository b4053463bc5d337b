/*
 * A visible edit that has both units and a related object must render its named input once.
 * Splitting on the name attribute with limit -1 keeps trailing empty pieces, so the piece count
 * minus one is the number of times the name occurs.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLText;

import org.junit.jupiter.api.Test;

class ReportInputParamsDisplayTest {

	@Test
	void aParamWithUnitsAndARelatedObjectShowsItsControlOnce() throws Exception {
		ReportInputParams params = new ReportInputParams(new User("tester"));
		ReportInputParams.VisibleReportInputParam vp = params.addVisibleEdit(1, "speedlimit", 80, 5);
		vp.unitsStr = "km/h";
		vp.relatedObject = new HTMLText("posted");
		String html = HTMLRenderer.toString(params.toVisibleRows().get(0));
		assertEquals(1, html.split("name=\"speedlimit\"", -1).length - 1, html);
	}
}
