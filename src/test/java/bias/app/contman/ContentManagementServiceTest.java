/*
 * Runs on fresh tables set up by TestFramework: it creates a topic, stores two items under the
 * same key part, and checks search by key, limit, owner and name before adding data, reading an
 * item back and deleting one.
 */
package bias.app.contman;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.TestFramework;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentManagementServiceTest {

	@Test
	void topicsItemsKeysAndData(@TempDir File dir) throws Exception {
		Application app = TestFramework.start(dir);
		ContentManagementService cms = app.getServices().getContentManagementService();
		// The tables were dropped at start, so the topic cannot be found yet.
		assertThrows(StreamNotFoundException.class, () -> cms.getTopic("datasources"));
		ContentTopic ct = new ContentTopic();
		ct.setName("datasources");
		ct.getProfile().addPart("ownergroup", "");
		int topic = cms.createTopic(ct);
		assertEquals(topic, cms.getTopic("datasources").getId());
		assertEquals("", cms.getTopic("datasources").getProfile().getPart("ownergroup"));

		WebContent a = new WebContent();
		a.setName("ds1");
		a.setOwner("jane");
		a.getKey().addPart("year", 2024);
		int idA = cms.put(topic, a);
		WebContent b = new WebContent();
		b.setName("ds2");
		b.setOwner("bob");
		b.getKey().addPart("year", 2024);
		cms.put(topic, b);

		ContentKey key = new ContentKey();
		// The part was stored as an integer but is searched by its string form, and both items
		// match.
		key.addPart("year", "2024");
		assertEquals(2, cms.search(topic, key, 10).size());
		// The third argument caps the result: two matches, limit 1, one returned.
		assertEquals(1, cms.search(topic, key, 1).size());
		// The "_owner" part narrows the search to the item whose owner was set on the first item.
		key.addPart("_owner", "jane");
		assertEquals(idA, cms.search(topic, key, 10).getContent(0).getId());
		assertEquals(1, cms.search(topic, "ds2").size());

		// An item has no data until addData is called.
		assertNull(cms.getData(topic, idA));
		cms.addData(topic, idA, "<rules/>".getBytes(), false);
		assertEquals("<rules/>", new String(cms.getData(topic, idA)));
		WebContent read = cms.getContentItem(topic, idA);
		// The size is 8, the byte length of the stored data.
		assertEquals(8, read.getSize());
		assertEquals("2024", read.getKey().getPart("year"));

		cms.deleteContentItem(topic, idA);
		// After one of the two items is deleted, the unfiltered search finds only the other.
		assertEquals(1, cms.search(topic).size());
	}
}
