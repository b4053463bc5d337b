/*
 * Describes a road by its route number and description, with a geolocation id and counts of
 * stations and sections.
 */
package com.wellalin.traffic.common;

public class Road extends RoadReferencingObject implements GeoLocationReference {

	private final RouteNumber routeNumber = new RouteNumber();
	private String description;

	// non-persistent
	private transient int numberOfStations;
	private transient int numberOfSections;

	public boolean registered;
	
	private long geoLocID;
	
	public RouteNumber getRouteNumber(){ 
		return routeNumber; 
	}

	/**
	 * Ordering follows the route number's comparison with the given code.
	 */
	public int compareTo(RoadSystemCode other){
		if(routeNumber == null) return -1;
		return routeNumber.compareTo(other);
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String value){
		description = value;
		// An empty description is stored as null, so callers get null both for blank and for unset
		// text.
		if(this.description != null && this.description.length() == 0) this.description = null;
	}
	
	public int getNumberOfStations(){
		return numberOfStations;
	}
	
	public void setNumberOfStations(int value){
		numberOfStations = value;
	}

	public int getNumberOfSections(){
		return numberOfSections;
	}
	
	public void setNumberOfSections(int value){
		numberOfSections = value;
	}

	@Override
	public long getGeoLocationID(){
		return geoLocID;
	}
	
	public void setGeoLocationID(long value){
		geoLocID = value;
	}

}
