/*
 * A road system code identified and ordered by its id string, with description kept by the
 * superclass.
 */
package com.wellalin.traffic.common;

public class RoadSystemCode
	extends NameDescriptionInterfaceImpl
	implements Comparable<RoadSystemCode>{

	public RoadSystemCode(NameDescriptionInterface nd) {
		this(nd.getId(), nd.getDescription());	
	}
	
	public RoadSystemCode(String id, String desc) {
		super(id, desc);
	}
	
	@Override
	public String toString() {
		return getId();
	}

	@Override
	public int compareTo(RoadSystemCode o) {
		// Ordering puts a null id before any non-null id. The first check also covers identical
		// references and two null ids.
		if (o == null) {
			return getId() == null? 0 : 1;
		}
		
		if (getId() == o.getId()) {
			return 0;
		}
		
		if (getId() == null) {
			return -1;
		}
		
		if (o.getId() == null) {
			return 1;
		}
		
		return super.getId().compareTo(o.getId());
	}
	
	@Override
	public boolean equals(Object o) {
		// Ids are compared case-sensitively with equals. Objects of any other type are never
		// equal.
		if (o instanceof RoadSystemCode) {
			RoadSystemCode other = (RoadSystemCode)o;
			if (getId() == other.getId()) {
				return true;
			}
			
			if (getId() == null) {
				return false;
			}
			
			return super.getId().equals(other.getId());
		}
		
		return false;
	}
	
	
}
