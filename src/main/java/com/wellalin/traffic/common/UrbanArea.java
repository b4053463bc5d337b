package com.wellalin.traffic.common;

import solvedex.traffic.network.GCNetworkArea;

/**
 * City, town, neighborhood, or division.
 * 
 * Each city can also be assigned a "primary" region to which it belongs.
 */
public class UrbanArea extends GCNetworkArea implements GeoLocationReference{
	
	/** A code used to locate the urban area on a registered map layer */
	public String mapcode;
	
	/**The name of the primary region or state that the city mostly belongs to.
	 * Use it as a way to group areas.
	 */
	public String primaryregion;
	
	/** Names are made to be mapped to cities or locations on a map -- so they should be Latin Proper Nouns*/
	public UrbanArea(String _name) throws NullPointerException{
		// A new area starts with ID 0; geolocid can replace it later through setID.
		super(0L, "urbanarea");
		setName(_name);
	}

	/**
	 * true if a code has been assigned to this area
	 */
	public boolean isRegistered(){ return code() != null;}
	
	@Override
	public long getGeoLocationID(){ return super.ID;}
	
	public String name(){return attributes.label;}
	public void setName(String value) {
		// Names are trimmed so that equality and hashing by name ignore surrounding spaces.
		attributes.label = (value!=null)? value.trim() : null;
	}
	
	public String getDescription(){return super.toString();}
	public void setDescription(String value) {}//do nothing
	
	public String code(){return sourceID;}
	public void setCode(String value) {
		sourceID = value;
	}
	
	/**
	 * Set to -1 when no value is given, so hasPopulation() tests for greater than zero instead of
	 * non-zero.
	 */
	public int population(){return (int)attributes.population.value;}
	public int populationYear(){return attributes.population.getYear();}
	public boolean hasPopulation() {return attributes.population.value > 0; }
	/**
	 * Area is stored in square metres. For example, 2,500,000 m² gives 2.5 km².
	 */
	public double areaSqKm(){return attributes.areaSqM.value / 1000000;}
	public void setAreaSqKm(double value){attributes.areaSqM.value =  value * 1000000;}
	public double getDensity(){ return (attributes.areaSqM.value>0)? population() / areaSqKm() : 0;} 
	
	public final RoadNetworkLengthInformation networkLength = new RoadNetworkLengthInformation();
	
	/** runtime data- when the user selects an area, the number of stations is listed */
	public int countStations = 0;
  
  @Override
public String toString(){return name();}
  
  @Override
public boolean equals(Object obj){
	  UrbanArea ua = (UrbanArea)obj;
	  return name().equalsIgnoreCase(ua.name());
  }
  
  @Override
public int hashCode(){return name().hashCode();}
}
