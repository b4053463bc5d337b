/*
 * Sets the window's left option to 100 and collects its styles and scripts into one list. The
 * styles must contain the exact line "    left: 100px;". The joined scripts must build the station
 * display request with sidparam joined in.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ScreenInformationWindowTest {

	@Test
	public void pageGetsTheWindowStylesAndScripts() {
		ScreenInformationWindow window = new ScreenInformationWindow(new AjaxConnAPI(7));
		window.options.left = 100;
		List<String> out = new ArrayList<String>();
		window.addStyles(out);
		window.addJavascriptActions(out);

		assertTrue(out.contains("    left: 100px;"));
		assertTrue(String.join("\n", out).contains("wid=stationdisplay&' + sidparam + '"));
	}
}
