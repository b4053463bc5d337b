/*
 * Loads an OSM route relation through a loader whose downloads are replaced by a function that
 * answers with a local file. It then builds a route pair from the relation and checks segment
 * attributes, direction and length. The server base URL comes from a configuration file written
 * first, and each requested URL is expected to start with it. The fetch function records every URL
 * it is asked for and answers only the request for relation 100, so relation 101 goes unanswered.
 */
package solvedex.gcfuri.drivers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.trafficserver.osm.OSMBuildActionEnum;
import com.wellalin.trafficserver.osm.OSMBuildActionResults;
import com.wellalin.trafficserver.osm.OSMLoaderInterface;
import com.wellalin.trafficserver.osm.OSMRelationToRouteComputer;

import org.osm.OSMWay;

import bias.app.BIASConfiguration;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;

class OSMLoaderTest {

	@TempDir
	Path dir;

	/** A relation of two two-way streets running east: nodes 1 -> 2 -> 3, about 1.1 km each. */
	private static final String RELATION_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<osm version=\"0.6\">\n"
			+ " <node id=\"1\" lat=\"-37.80\" lon=\"144.90\"/>\n"
			+ " <node id=\"2\" lat=\"-37.80\" lon=\"144.9125\"/>\n"
			+ " <node id=\"3\" lat=\"-37.80\" lon=\"144.925\"/>\n"
			+ " <way id=\"10\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"primary\"/><tag k=\"name\" v=\"Main St\"/><tag k=\"maxspeed\" v=\"60\"/></way>\n"
			+ " <way id=\"11\"><nd ref=\"2\"/><nd ref=\"3\"/><tag k=\"highway\" v=\"primary\"/><tag k=\"name\" v=\"Main St\"/></way>\n"
			+ " <relation id=\"100\"><member type=\"way\" ref=\"10\" role=\"\"/><member type=\"way\" ref=\"11\" role=\"\"/>"
			+ "<tag k=\"type\" v=\"route\"/></relation>\n"
			+ "</osm>\n";

	@Test
	void aRelationDownloadedFromTheConfiguredServerBecomesARoutePair() throws Exception {
		File ini = dir.resolve("test.ini").toFile();
		Files.writeString(ini.toPath(), OSMLoader.URL_SETTING + " = http://localhost:8111/api/0.6\n");
		// The object is not kept; the requests below are expected to use the base URL set in this
		// file.
		new BIASConfiguration(ini);
		File answer = dir.resolve("answer.osm").toFile();
		Files.writeString(answer.toPath(), RELATION_XML);
		List<String> requested = new ArrayList<>();
		// The function receives each URL and returns a file to parse, or null when there is no
		// answer.
		OSMLoader loader = OSMLoader.createFrom(url -> {
			requested.add(url);
			return url.endsWith("/relation/100/full") ? answer : null;
		});

		// Adapter that passes relation and way lookups straight to the loader.
		OSMLoaderInterface web = new OSMLoaderInterface() {
			@Override
			public OSMLoader.OSMRelationFull getRelation(long ID) throws Exception {
				return loader.getRelation(ID);
			}

			@Override
			public OSMWay getWay(long ID) throws Exception {
				return loader.getWay(ID);
			}
		};
		OSMBuildActionResults results = new OSMBuildActionResults();
		assertNotNull(OSMBuildActionEnum.download_relation.execute(100, web, results));
		// The unanswered relation gives null and adds nothing to the results, though its URL is
		// still requested.
		assertNull(OSMBuildActionEnum.download_relation.execute(101, web, results));
		assertEquals(List.of("http://localhost:8111/api/0.6/relation/100/full", "http://localhost:8111/api/0.6/relation/101/full"), requested);
		assertEquals(1, results.relations.size());
		assertEquals(answer, results.relations.get(0).relation.source);
		assertEquals(2, results.relations.get(0).getWays().size());

		GCNetworkRoutePair route = new OSMRelationToRouteComputer(results.relations, null).computeRoute();
		List<GCNetworkSegment> positive = route.positive.segments();
		assertEquals(2, positive.size());
		GCNetworkSegment first = positive.get(0);
		assertEquals(10, first.attributes.OSM);
		assertEquals("Main St", first.attributes.pathname);
		assertEquals(60.0, first.attributes.speedlimit_kph);
		assertEquals(1, first.getOrigin().OSM);
		assertEquals(2, first.getDestination().OSM);
		// Way 10 runs from node 1 to node 2 at a fixed latitude with rising longitude, hence east;
		// the code of its destination leg decodes to west.
		assertEquals(ChannelDirEnum.e, first.getDirection());
		assertEquals(ChannelDirEnum.w, ChannelDirEnum.fromCode(first.getDestinationLeg()));
		// 0.0125 degrees of longitude at 37.8 degrees south
		assertEquals(1101, first.lengthM(), 2);
		// Both streets are two-way, so the negative direction also has two segments.
		assertEquals(2, route.negative.segments().size());

		// Node 2 ends way 10 and starts way 11.
		assertEquals(2, results.relations.get(0).removeNode(2));
		assertTrue(results.relations.get(0).removeWay(11));
		// Removing the same way twice: the second call finds nothing and returns false.
		assertFalse(results.relations.get(0).removeWay(11));
	}
}
