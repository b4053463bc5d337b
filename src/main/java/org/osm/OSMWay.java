package org.osm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An OpenStreetMap way: its nodes in order and its tags. A way tagged oneway=-1 is one-way against
 * the order it is drawn in; its nodes are kept reversed, so that here the node order is always the
 * direction of travel of a one-way road.
 */
public class OSMWay implements Iterable<OSMNode> {

	public final long ID;
	/** the file the way was read from, or null */
	public File source;

	private final List<OSMNode> nodes;
	private final Tags tags;

	/**
	 * @param nodes the way's nodes in the order of its nd elements
	 * @param tags its tags, key to value
	 */
	public OSMWay(long ID, List<OSMNode> nodes, Map<String, String> tags) {
		this.ID = ID;
		// The list is copied, so reversing it and removing through the iterator never touch the
		// caller's list.
		this.nodes = new ArrayList<>(nodes);
		this.tags = new Tags(tags);
		// Only the exact value "-1" reverses the nodes, and only once, here. The tag keeps "-1",
		// so isOneWay still answers true.
		if ("-1".equals(this.tags.getValue("oneway"))) {
			Collections.reverse(this.nodes);
		}
	}

	public Tags getTags() {
		return tags;
	}

	/** the first node */
	public OSMNode getOrigin() {
		// An empty way throws IndexOutOfBoundsException, here and in getDestination.
		return nodes.get(0);
	}

	/** the last node */
	public OSMNode getDestination() {
		return nodes.get(nodes.size() - 1);
	}

	/**
	 * Iterates the nodes in order; the iterator's remove takes a node out of the way.
	 */
	@Override
	public Iterator<OSMNode> iterator() {
		// This iterates the way's own list, so removals through the iterator also change getOrigin
		// and getDestination.
		return nodes.iterator();
	}

	public boolean contains(long nodeID) {
		for (OSMNode n : nodes) {
			if (n.ID == nodeID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Traffic may go one way only: tagged oneway=yes, true, 1 or -1, or implied by a motorway or a
	 * roundabout, unless tagged oneway=no.
	 */
	public boolean isOneWay() {
		String oneway = tags.getValue("oneway");
		if (oneway != null) {
			switch (oneway) {
			// "-1" counts as one-way in the stored node order, because the constructor has already
			// reversed the nodes.
			case "yes": case "true": case "1": case "-1":
				return true;
			case "no": case "false": case "0":
				return false;
			default:
				// Other values fall through to the rules implied by highway and junction.
				break;
			}
		}
		String junction = tags.getValue("junction");
		return getWKHighwayType() == OSM_WKHighwayEnum.motorway || "roundabout".equals(junction) || "circular".equals(junction);
	}

	/**
	 * @return the way's highway tag, or null when it has none or one that is not well known
	 */
	public OSM_WKHighwayEnum getWKHighwayType() {
		return OSM_WKHighwayEnum.fromTag(tags.getValue("highway"));
	}

	@Override
	public String toString() {
		return "way " + ID + " (" + nodes.size() + " nodes)";
	}

	/**
	 * The tags of a way.
	 */
	public static class Tags {
		private final Map<String, String> values;

		Tags(Map<String, String> values) {
			// The map is copied, so later changes to the caller's map do not show here.
			this.values = new HashMap<>(values);
		}

		/**
		 * @return the tag's value, or null when the way does not have it
		 */
		public String getValue(String key) {
			return values.get(key);
		}

		public String getName() {
			return values.get("name");
		}

		/**
		 * @return the kind of way: its highway value, such as "primary"
		 */
		public String getType() {
			return values.get("highway");
		}

		/**
		 * Reads the number at the start of the value, in OSM's default units: speeds are in km/h,
		 * and a value in "mph" or "knots" is converted to km/h, e.g. maxspeed=30 mph gives 48.28.
		 *
		 * @return defaultValue when the way lacks the tag or the value does not start with a
		 *         number (maxspeed=none, signals)
		 */
		public double getValueAsDouble(String key, double defaultValue) {
			String value = values.get(key);
			if (value == null) {
				return defaultValue;
			}
			value = value.trim();
			int end = 0;
			// Only digits and '.' are scanned, so a leading sign gives defaultValue. "50;30" reads
			// as 50. "1.2.3" passes the scan but fails to parse, and gives defaultValue.
			while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.')) {
				end++;
			}
			if (end == 0) {
				return defaultValue;
			}
			double result;
			try {
				result = Double.parseDouble(value.substring(0, end));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
			// The unit is whatever follows the number. "30 mph" gives 30 × 1.609344 = 48.28032. A
			// value with no unit or with "km/h" is returned unchanged.
			String unit = value.substring(end).trim();
			if (unit.startsWith("mph")) {
				result *= 1.609344;
			} else if (unit.startsWith("knots")) {
				result *= 1.852;
			}
			return result;
		}
	}
}
