/*
 * Writes a script with a title containing double quotes and a Windows path containing backslashes,
 * then parses it with json-simple. Both values must come back unchanged, so the writer must escape
 * them as JSON.
 */
package com.wellalin.traffic.thirdparty.gcfm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class GCFMScriptWriterTest {

	@Test
	void aWindowsDownloadPathAndAQuotedTitleGiveAScriptThatParses() throws Exception {
		StringWriter out = new StringWriter();
		GCFMScriptWriter writer = new GCFMScriptWriter(out);
		writer.printTitleAndComment("Survey \"north\"", null, null, null);
		writer.printDownloadVideos(List.of("gcf://ts/video/1"), "C:\\data\\videos", null);
		// The writer is closed before the text of the StringWriter is parsed.
		writer.close();
		JSONObject script = (JSONObject) new JSONParser().parse(out.toString());
		assertEquals("Survey \"north\"", script.get("TITLE"));
		// The download is the first entry of the COMMANDS array, and its folder is under
		// localpath.
		assertEquals("C:\\data\\videos", ((JSONObject) ((JSONArray) script.get("COMMANDS")).get(0)).get("localpath"));
	}
}
