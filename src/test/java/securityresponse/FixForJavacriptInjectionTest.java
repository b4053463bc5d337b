/*
 * Checks that the injection filter strips script elements, event-handler attributes, script-scheme
 * link targets and iframes from HTML text, keeps bold, image and link markup, and returns null for
 * null.
 */
package securityresponse;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FixForJavacriptInjectionTest {

	@Test
	void removesWhatRunsAndKeepsFormatting() {
		FixForJavacriptInjection fix = new FixForJavacriptInjection();
		assertEquals("Station <b>12</b> not found", fix.apply("Station <b>12</b> not found<SCRIPT type=\"text/javascript\">alert(1)</script >"));
		assertEquals("<img src=\"x.png\"> <a href=\"alert(2)\">a</a>",
				fix.apply("<img src=\"x.png\" onerror=\"alert(1)\" ONLOAD=alert(3)> <a href=\"java\tscript:alert(2)\">a</a>"));
		assertEquals("before", fix.apply("before<iframe src=\"https://evil.example/\">"));
		assertNull(fix.apply(null));
	}
}
