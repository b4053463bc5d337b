/*
 * Holds one traffic segment's identifier, a referencing geometry and a two-level map of properties
 * grouped by domain name. Callers fill the "ref" domain through setKeyReferencing and
 * setKeyPoints, or any domain through setProperty. They then flatten one domain into a destination
 * map with copyTo. The geometry object is created once, and setMidpoint and setGeometry only
 * change it in place.
 */
package com.wellalin.traffic.actions.download.json;

import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencingGeometry;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.HashMap;
import java.util.Map;

public class TrafficSegmentJSONRec {

	public String ID;
	
	public TrafficSegmentJSONRec(String id) {
		ID = id;
	}
	
	public final GCTrafficSegmentReferencingGeometry geometry = new GCTrafficSegmentReferencingGeometry();
	
	public void setMidpoint(LatLongCoordinate latlng) {
		geometry.center.setFrom(latlng);
	}
	
	public void setGeometry(GCTrafficSegmentReferencingGeometry other) {
		geometry.copyFrom(other);
	}
	
	private final HashMap<String,HashMap<String,Object>> domain_properties = new HashMap<String,HashMap<String,Object>>();
	
	public Iterable<String> getDomains() {
		return domain_properties.keySet();
	}
	
	/**
	 * Unlike getProperty, this throws NullPointerException for a domain that was never set,
	 * because keySet is called on the null lookup result.
	 */
	public Iterable<String> getPropertyNames(String domain) {
		return domain_properties.get(domain).keySet();
	}
	
	public Object getProperty(String domain, String propname) {
		HashMap<String,Object> domainData = domain_properties.get(domain);
		return domainData != null ? domainData.get(propname) : null;
	}
	
	/**
	 * The inner map for a domain is created on the first write to it; writing the same property
	 * name again replaces the earlier value.
	 */
	public void setProperty(String domain, String propname, Object value) {
		HashMap<String,Object> domainData = domain_properties.get(domain);
		if( domainData == null ) {
			domainData = new HashMap<String,Object>();
			domain_properties.put(domain, domainData);
		}	
		domainData.put(propname, value);
	}
	
	public void setKeyReferencing(String regionID, String routeID, int rfc,
			int rsystemtype, int dir) {
		setProperty("ref", "regionid", regionID);
		setProperty("ref", "route_id", routeID);
		setProperty("ref", "rfc", rfc);
		setProperty("ref", "rsys", rsystemtype);
		setProperty("ref", "dir", dir);
	}

	/**
	 * When the flag is true the range is stored as kmstart/kmend, otherwise as mistart/miend;
	 * lrsid is stored either way.
	 */
	public void setKeyPoints(boolean metric_or_usc, String lrsID, double start, double end) {
		setProperty("ref", "lrsid", lrsID);
		
		if( metric_or_usc ) {
			setProperty("ref", "kmstart", start );
			setProperty("ref", "kmend", end);
		} else {
			setProperty("ref", "mistart", start);
			setProperty("ref", "miend", end);
		}
	}

	/**
	 * Each key is written as domain + "_" + property, so domain "ref" with property "rfc" becomes
	 * "ref_rfc". Returns how many entries were written, which is 0 for an unknown domain; a
	 * destination entry with the same key is replaced.
	 */
	public int copyTo(String domain, Map<String, Object> destination) {
		HashMap<String,Object> domainData = domain_properties.get(domain);
		if( domainData == null ) {
			return 0;
		} else {
			int count = 0;
			for( Map.Entry<String,Object> e : domainData.entrySet() ) {
				destination.put(domain + "_" + e.getKey(), e.getValue());
				count++;
			}
			return count;
		}
			
	}
	

}
