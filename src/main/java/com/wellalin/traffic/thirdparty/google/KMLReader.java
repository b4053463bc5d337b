package com.wellalin.traffic.thirdparty.google;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.RoadwayLayoutEncoding;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads stations from a Google Earth KML file: one station for each placemark that holds a point.
 * It is the reader side of the Google Earth station format, so it has the id of
 * {@link GoogleEarthKMLWriter}, whose parameters it takes (by index):
 * <ol start="0">
 * <li>the roadway layout encoding ({@link RoadwayLayoutEncoding}) given to every station; none
 * when empty
 * <li>a text put in front of each station id
 * <li>"true" to create the stations as permanent WIM stations
 * <li>how many lines of the placemark's description are taken, in the order the station
 * description writes them: description, road, city, primary region; "0" takes none
 * <li>the placemark field that holds the station id ({@link StationInformationFromPlacemark.StationIdField})
 * </ol>
 */
public class KMLReader implements SiteReader {

	@Override
	public final String getId() {
		return "googleearth";
	}

	@Override
	public final int getMessageID() {
		return 390;
	}

	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_KML;
	}

	@Override
	public String getExtension() {
		return getMimetype().getExtension();
	}

	@Override
	public StationList read(File from, String[] params) throws Exception {
		// A blank or missing parameter counts as not given.
		String layout = param(params, 0, null);
		String prefix = param(params, 1, "");
		boolean wim = Boolean.parseBoolean(param(params, 2, "false"));
		int descriptionLines = Integer.parseInt(param(params, 3, "0"));
		// Defaults to the placemark name; a value that is no field name makes valueOf throw
		// IllegalArgumentException.
		StationInformationFromPlacemark.StationIdField idField = StationInformationFromPlacemark.StationIdField.valueOf(param(params, 4, StationInformationFromPlacemark.StationIdField.name.name()));

		// Namespace awareness is needed: without it getLocalName returns null and no child would
		// match.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// These settings keep parsing from loading external entities or DTDs named in the file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		// "*" matches Placemark elements in any namespace.
		NodeList placemarks = factory.newDocumentBuilder().parse(from).getElementsByTagNameNS("*", "Placemark");

		StationList result = new StationList();
		for (int i = 0; i < placemarks.getLength(); i++) {
			Element placemark = (Element) placemarks.item(i);
			// Only direct children are searched; a placemark without a Point holding coordinates
			// is skipped.
			Element point = child(placemark, "Point");
			Element coordinates = point == null ? null : child(point, "coordinates");
			if (coordinates == null)
				continue;
			// "longitude,latitude[,altitude]"
			String[] lngLat = coordinates.getTextContent().trim().split("\\s*,\\s*");
			String description = text(placemark, "description");

			String id;
			switch (idField) {
				case id:
					id = placemark.getAttribute("id");
					break;
				case description:
					// The first word of the description is the id.
					id = description == null ? "" : description.trim().split("\\s+")[0];
					break;
				default:
					id = text(placemark, "name");
			}
			if (id == null || id.trim().length() == 0)
				continue;

			TrafficMonitoringStation station = new TrafficMonitoringStation(0);
			station.setClientID(prefix + id.trim());
			// KML gives longitude first, so index 1 is the latitude; a missing latitude throws.
			station.setLatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0]));
			if (description != null && descriptionLines > 0) {
				// Whitespace around line breaks is removed, so blank lines collapse and no line is
				// empty.
				String[] lines = description.trim().split("\\s*\\n\\s*");
				if (lines.length > 0)
					station.setDescription(lines[0]);
				if (lines.length > 1 && descriptionLines > 1)
					station.setRoad(lines[1]);
				if (lines.length > 2 && descriptionLines > 2)
					station.setCity(lines[2]);
				if (lines.length > 3 && descriptionLines > 3)
					station.setDefaultPrimaryRegion(lines[3]);
			}
			if (layout != null && layout.length() > 0)
				station._addPositions(new RoadwayLayoutEncoding().decode(layout));
			if (wim)
				station.setVolClassWIM(true, true, true, true);
			result.add(station);
		}
		return result;
	}

	/** The parameter, or the default when it is not given or empty. */
	private static String param(String[] params, int index, String defaultValue) {
		// Values are trimmed before use.
		if (params == null || params.length <= index || params[index] == null || params[index].trim().length() == 0)
			return defaultValue;
		return params[index].trim();
	}

	/** The first child element of the local name, whatever its namespace, or null. */
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// The namespace is ignored; only the local name is compared.
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		Element e = child(parent, localName);
		return e == null ? null : e.getTextContent();
	}
}
