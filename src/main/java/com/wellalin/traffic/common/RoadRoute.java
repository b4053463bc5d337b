package com.wellalin.traffic.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A route is an ordered list of links, kept in the order they were added.
 */
public class RoadRoute extends RoadReferencingObject implements GeoLocationReference, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	public String route_type;
	public String route_name;
	public String route_owner;
	private String description;
	
	private ArrayList<RoadLink> links;
	
	public RoadRoute() {
		links = new ArrayList<RoadLink>();
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String value) {
		description = value;
	}
	
	/**
	 * 
	 * @return the number of links on this route
	 */
	public int countLinks() {
		return links.size();
	}
	public RoadLink getLink(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..countLinks()-1.
		return links.get(index);
	}
	/**
	 * Adds a link at the end of this route
	 * @param roadLink
	 */
	public void addLink(RoadLink roadLink) {
		links.add(roadLink);
	}

	@Override
	public long getGeoLocationID() {
		// Always 0 for routes.
		return 0;
	}
}
