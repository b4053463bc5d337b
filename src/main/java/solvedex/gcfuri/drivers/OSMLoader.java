package solvedex.gcfuri.drivers;

import bias.app.BIASConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.osm.OSMNode;
import org.osm.OSMWay;

/**
 * Loads ways and relations, with their nodes, from an OpenStreetMap API server (API 0.6, the
 * "full" calls answered in OSM XML). The server's base URL is the setting osm.api.url, e.g.
 * http://localhost:8111/api/0.6/ for a server of one's own; the downloads go through the function
 * the loader is created with.
 */
public class OSMLoader {

	/** the setting that holds the API's base URL */
	public static final String URL_SETTING = "osm.api.url";

	private final Function<String, File> download;

	private OSMLoader(Function<String, File> download) {
		this.download = download;
	}

	/**
	 * @param download fetches a URL and returns the file holding the answer (or null)
	 */
	public static OSMLoader createFrom(Function<String, File> download) {
		return new OSMLoader(download);
	}

	/**
	 * @return the relation with the ways that are its members, in member order; null when the
	 *         server has no such relation
	 */
	public OSMRelationFull getRelation(long ID) throws Exception {
		// A failed or empty download gives null here, which reads as no such relation.
		File f = fetch("relation/" + ID + "/full");
		if (f == null) {
			return null;
		}
		OSMData data = read(f);
		OSMRelation relation = data.relations.get(ID);
		if (relation == null) {
			return null;
		}
		relation.source = f;
		List<OSMWay> ways = new ArrayList<>();
		// Members keep the relation's order; members the answer lacks are skipped, so the list can
		// be shorter than wayIDs.
		for (long wayID : relation.wayIDs) {
			OSMWay way = data.ways.get(wayID);
			if (way != null) {
				ways.add(way);
			}
		}
		return new OSMRelationFull(relation, ways);
	}

	/**
	 * @return the way with its nodes; null when the server has no such way
	 */
	public OSMWay getWay(long ID) throws Exception {
		File f = fetch("way/" + ID + "/full");
		if (f == null) {
			return null;
		}
		// A way whose nodes were all missing was never stored, so it also yields null.
		OSMWay result = read(f).ways.get(ID);
		if (result != null) {
			result.source = f;
		}
		return result;
	}

	/**
	 * @return the answer, or null when there is none (a failed download leaves no or an empty
	 *         file)
	 */
	private File fetch(String call) {
		String base = BIASConfiguration.getProperty(URL_SETTING);
		// An unset server is a set up error, not a missing object, so it throws rather than
		// returning null.
		if (base == null || base.trim().isEmpty()) {
			throw new IllegalStateException("No OpenStreetMap API server is set: give its URL in the setting " + URL_SETTING);
		}
		base = base.trim();
		File result = download.apply(base.endsWith("/") ? base + call : base + "/" + call);
		if (result == null || !result.isFile() || result.length() == 0) {
			return null;
		}
		return result;
	}

	/**
	 * The nodes, ways and relations of one OSM XML document, by ID.
	 */
	static class OSMData {
		final Map<Long, OSMNode> nodes = new HashMap<>();
		/**
		 * Ways and relations keep document order; nodes are only looked up by ID.
		 */
		final Map<Long, OSMWay> ways = new LinkedHashMap<>();
		final Map<Long, OSMRelation> relations = new LinkedHashMap<>();
	}

	/**
	 * Reads an OSM XML document. Nodes precede the ways that refer to them; a way's reference to a
	 * node the document lacks is skipped.
	 */
	static OSMData read(File f) throws Exception {
		OSMData result = new OSMData();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// The document comes from a server; no DTD is read and no external entity is fetched while
		// parsing it.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = new FileInputStream(f)) {
			XMLStreamReader xml = factory.createXMLStreamReader(in);
			// wayNodes and tags are null outside a way; that is how nd and tag elements elsewhere,
			// such as the tags of nodes and relations, are ignored.
			long wayID = 0;
			List<OSMNode> wayNodes = null;
			Map<String, String> tags = null;
			OSMRelation relation = null;
			while (xml.hasNext()) {
				int event = xml.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					switch (xml.getLocalName()) {
					case "node": {
						long id = Long.parseLong(attribute(xml, "id"));
						result.nodes.put(id, new OSMNode(id, Double.parseDouble(attribute(xml, "lat")), Double.parseDouble(attribute(xml, "lon"))));
						break;
					}
					case "way":
						wayID = Long.parseLong(attribute(xml, "id"));
						wayNodes = new ArrayList<>();
						tags = new HashMap<>();
						break;
					case "nd":
						if (wayNodes != null) {
							// Needs the node read earlier; a reference to a later or absent node
							// is dropped.
							OSMNode n = result.nodes.get(Long.parseLong(attribute(xml, "ref")));
							if (n != null) {
								wayNodes.add(n);
							}
						}
						break;
					case "tag":
						if (tags != null) {
							tags.put(attribute(xml, "k"), attribute(xml, "v"));
						}
						break;
					case "relation":
						relation = new OSMRelation(Long.parseLong(attribute(xml, "id")));
						break;
					case "member":
						// Only way members are kept; node and relation members are left out.
						if (relation != null && "way".equals(xml.getAttributeValue(null, "type"))) {
							relation.wayIDs.add(Long.parseLong(attribute(xml, "ref")));
						}
						break;
					default:
						break;
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					if ("way".equals(xml.getLocalName()) && wayNodes != null) {
						// A way with no resolved node is dropped, so later lookups see it as
						// absent.
						if (!wayNodes.isEmpty()) {
							result.ways.put(wayID, new OSMWay(wayID, wayNodes, tags));
						}
						// Clearing marks the end of the way for the nd and tag branches.
						wayNodes = null;
						tags = null;
					} else if ("relation".equals(xml.getLocalName()) && relation != null) {
						result.relations.put(relation.ID, relation);
						relation = null;
					}
				}
			}
			xml.close();
		}
		return result;
	}

	private static String attribute(XMLStreamReader xml, String name) throws XMLStreamException {
		String result = xml.getAttributeValue(null, name);
		if (result == null) {
			throw new XMLStreamException("<" + xml.getLocalName() + "> has no " + name, xml.getLocation());
		}
		return result;
	}

	/**
	 * An OSM relation: its ID, the IDs of its member ways in order, and the file it was read from.
	 */
	public static class OSMRelation {
		public final long ID;
		public File source;
		final List<Long> wayIDs = new ArrayList<>();

		OSMRelation(long ID) {
			this.ID = ID;
		}
	}

	/**
	 * A relation with its member ways loaded.
	 */
	public static class OSMRelationFull {
		public final OSMRelation relation;
		private final List<OSMWay> ways;

		public OSMRelationFull(OSMRelation relation, List<OSMWay> ways) {
			this.relation = relation;
			// A copy, so removeWay does not change the list the caller passed in.
			this.ways = new ArrayList<>(ways);
		}

		public List<OSMWay> getWays() {
			return ways;
		}

		/**
		 * @return true when the relation held the way
		 */
		public boolean removeWay(long wayID) {
			return ways.removeIf(w -> w.ID == wayID);
		}

		/**
		 * Takes the node out of every way of the relation.
		 *
		 * @return the number of references to the node removed
		 */
		public int removeNode(long nodeID) {
			int result = 0;
			for (OSMWay way : ways) {
				Iterator<OSMNode> it = way.iterator();
				while (it.hasNext()) {
					// Counts every occurrence: a way that passes the node twice adds 2.
					if (it.next().ID == nodeID) {
						it.remove();
						result++;
					}
				}
			}
			return result;
		}
	}
}
