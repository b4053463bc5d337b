/*
 * Stand-in for the OpenStreetMap API 0.6 server that the road network server downloads relations
 * and ways from (setting osm.api.url). It answers the two "full" calls the loader makes,
 *
 *   GET <base>/relation/{id}/full   the relation, its member ways and their nodes
 *   GET <base>/way/{id}/full        the way and its nodes
 *
 * in OSM XML, from the nodes, ways and relations of an OSM XML file of its own, and 404 for an
 * element the file lacks. It listens on 127.0.0.1 only.
 *
 * Run with the JDK's source launcher:  java OsmApiStub.java PORT DATA.osm   (PORT 0 takes a free
 * port); it prints "listening on http://127.0.0.1:PORT/api/0.6" when it is ready.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OsmApiStub {

	static final String BASE = "/api/0.6/";

	final Map<Long, Element> nodes = new LinkedHashMap<>();
	final Map<Long, Element> ways = new LinkedHashMap<>();
	final Map<Long, Element> relations = new LinkedHashMap<>();

	OsmApiStub(File data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(data);
		index(doc, "node", nodes);
		index(doc, "way", ways);
		index(doc, "relation", relations);
	}

	private static void index(Document doc, String tag, Map<Long, Element> into) {
		NodeList list = doc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			into.put(Long.parseLong(e.getAttribute("id")), e);
		}
	}

	/** @return the OSM XML answer of the call, or null when the element is not in the data */
	String answer(String call) {
		String[] parts = call.split("/");
		if (parts.length != 3 || !parts[2].equals("full")) {
			return null;
		}
		long id;
		try {
			id = Long.parseLong(parts[1]);
		} catch (NumberFormatException ex) {
			return null;
		}
		Set<Long> wayIDs = new LinkedHashSet<>();
		Element relation = null;
		if (parts[0].equals("relation")) {
			relation = relations.get(id);
			if (relation == null) {
				return null;
			}
			NodeList members = relation.getElementsByTagName("member");
			for (int i = 0; i < members.getLength(); i++) {
				Element m = (Element) members.item(i);
				long ref = Long.parseLong(m.getAttribute("ref"));
				// Only way members are returned, unlike the OSM API, whose relation full call also
				// returns member nodes and relations.
				if (m.getAttribute("type").equals("way") && ways.containsKey(ref)) {
					wayIDs.add(ref);
				}
			}
		} else if (parts[0].equals("way")) {
			if (!ways.containsKey(id)) {
				return null;
			}
			wayIDs.add(id);
		} else {
			return null;
		}
		Set<Long> nodeIDs = new LinkedHashSet<>();
		for (long w : wayIDs) {
			NodeList nds = ways.get(w).getElementsByTagName("nd");
			for (int i = 0; i < nds.getLength(); i++) {
				nodeIDs.add(Long.parseLong(((Element) nds.item(i)).getAttribute("ref")));
			}
		}
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OsmApiStub\">\n");
		for (long n : nodeIDs) {
			if (nodes.containsKey(n)) {
				write(nodes.get(n), out);
			}
		}
		for (long w : wayIDs) {
			write(ways.get(w), out);
		}
		if (relation != null) {
			write(relation, out);
		}
		return out.append("</osm>\n").toString();
	}

	private static void write(Element e, StringBuilder out) {
		out.append('<').append(e.getTagName());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		boolean hasChildren = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				if (!hasChildren) {
					out.append(">\n");
					hasChildren = true;
				}
				write((Element) c, out);
			}
		}
		out.append(hasChildren ? "</" + e.getTagName() + ">\n" : "/>\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		// Any missing element or other call gives 404 here; the OSM API answers 410 for a deleted
		// element.
		String body = exchange.getRequestMethod().equals("GET") && path.startsWith(BASE) ? answer(path.substring(BASE.length())) : null;
		byte[] bytes = (body != null ? body : "Not found\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body != null ? "text/xml; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		OsmApiStub stub = new OsmApiStub(new File(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api/0.6");
		System.out.flush();
	}
}
