/*
 * A network object whose identity for hashing, equality, ordering and toString comes only from
 * clientId. A null clientId is treated as the empty string throughout. Ordering ignores case but
 * equals does not, so compareTo may return 0 for objects that are not equal.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * An object that is referenced within a road network, identified by its client id.
 *
 */
public class RoadReferencingObject implements Comparable<RoadReferencingObject>, Serializable {
	private static final long serialVersionUID = 1L;
	
	private int id;
	private int layer; //client specific layer
	private String clientId;
	
	/**
	 * 
	 * @return the id of this object
	 */
	public int getId() {
		return id;
	}
	public void setId(int value) {
		id = value;
	}
	
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String value) {
		this.clientId = value;
	}
	
	public int getLayer() {
		return layer;
	}
	public void setLayer (int value) {
		layer = value;
	}
	
	@Override
	public int compareTo(RoadReferencingObject o) {
		// Reference check; it also covers both ids being null.
		if (clientId == o.clientId) {
			return 0;
		}
		
		if (clientId == null) {
			// A null id sorts like "", so it comes before any non-empty id.
			return "".compareTo(o.clientId);
		}
		
		return clientId.compareToIgnoreCase(o.clientId==null? "" : o.clientId);
	}
	
	@Override
	public String toString() {
		return clientId;
	}
	
	@Override
	public int hashCode() {
		return clientId!=null? clientId.hashCode() : "".hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares against the other object's toString, which for this class is its clientId. Any
		// object whose string matches counts as equal.
		String otherClientId = o.toString();
		if (otherClientId == null) {
			otherClientId = "";
		}
		
		String thisID = clientId!=null? clientId : "";
		return otherClientId.equals(thisID);
	}
	
}
