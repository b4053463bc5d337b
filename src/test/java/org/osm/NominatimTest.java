/*
 * Drives the Nominatim client with a stub fetcher that records each URL and returns a local JSON
 * file, checking the search and reverse request URLs and how the answers are parsed.
 */
package org.osm;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.BIASConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NominatimTest {

	@Test
	void buildsTheRequestsAndReadsTheAnswers(@TempDir File dir) throws Exception {
		File ini = new File(dir, "bias.ini");
		Files.writeString(ini.toPath(), "osm.nominatim.url = http://127.0.0.1:8088/nominatim\n");
		// Loading this configuration gives the client its server URL, so it must happen before any
		// query.
		new BIASConfiguration(ini);

		File answer = new File(dir, "answer.json");
		List<String> urls = new ArrayList<>();
		Nominatim n = new Nominatim(url -> {
			urls.add(url);
			return answer;
		});

		Files.writeString(answer.toPath(), "[{\"place_id\":1,\"osm_type\":\"way\",\"osm_id\":4242,\"lat\":\"-33.86\",\"lon\":\"151.21\","
				+ "\"display_name\":\"George Street, Sydney\"}]");
		List<NominatimResultItem> found = n.query("George St & Market", new double[] { -33.8, 151.1 }, new double[] { -33.9, 151.3 }, 10);
		// The query is form-encoded (spaces as +, & as %26), and viewbox gives each corner as
		// longitude,latitude, so {-33.8, 151.1} becomes 151.1,-33.8.
		assertEquals("http://127.0.0.1:8088/nominatim/search?format=jsonv2&q=George+St+%26+Market&limit=10"
				+ "&viewbox=151.1,-33.8,151.3,-33.9&bounded=1", urls.get(0));
		assertEquals(1, found.size());
		assertEquals(4242, found.get(0).osm_id);
		assertEquals("George Street, Sydney", found.get(0).display_name);
		assertEquals(-33.86, found.get(0).point.latitude);
		assertEquals(151.21, found.get(0).point.longitude);

		Files.writeString(answer.toPath(), "{\"error\":\"Unable to geocode\"}");
		// An error object in place of a result array gives an empty list, though the request was
		// still made.
		assertTrue(n.reverse(0.5, -160).isEmpty());
		// The longitude -160 is formatted as a double, giving -160.0.
		assertEquals("http://127.0.0.1:8088/nominatim/reverse?format=jsonv2&lat=0.5&lon=-160.0", urls.get(1));

		// no server set: no request is made
		Files.writeString(ini.toPath(), "other = 1\n");
		new BIASConfiguration(ini);
		// The configuration is read at call time, so once the URL is gone the call throws before
		// fetching and the URL count stays at 2.
		assertThrows(IllegalStateException.class, () -> n.reverse(1, 1));
		assertEquals(2, urls.size());
	}
}
