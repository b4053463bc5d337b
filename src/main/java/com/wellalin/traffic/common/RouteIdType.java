/*
 * Route type abbreviations, each flagged with whether the abbreviation goes before the route
 * number. The first ten constants, from unknown to ranch_to_market, keep the true flag with the
 * exception of unknown, and the street-style types carry false.
 */
package com.wellalin.traffic.common;

public enum RouteIdType implements NameDescriptionInterface{
	unknown("--", false),
	us_highway("US", true),
	old_us_highway("ALT US", true),
	interstate("I", true),
	state_highway("SH", true),
	old_state_highway("OLD SH", true),
	county_road("CO", true),
	mainroad("MR", true),
	farm_to_market("FM", true),
	ranch_to_market("RM", true),
	
	road("RD", false),
	street("ST", false),
	boulevard("BVD", false),
	loop("LP", false),
	avenue("AVE", false),
	crescent("CRS", false),
	
	lane("LA", false),
	drive("DRV", false),
	freeway("FWY", false),
	highway("HWY", false),
	way("WAY", false),
	parkway("PKY", false);
	
	private String id;
	private boolean idIsPrefix = true;
	
	RouteIdType(String id, boolean idIsPrefix) {
		this.id = id;
		this.idIsPrefix = idIsPrefix;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		// Turns the constant name into words, e.g. farm_to_market becomes "farm to market".
		return name().toString().replace('_', ' ');
	}
	
	public boolean getIdIsPrefixOrSuffix() {
		return idIsPrefix;
	}
	
	/**
	 * Case-insensitive, so "us" finds us_highway. Returns null for an unknown or null value.
	 */
	public static RouteIdType fromId(String value) {
		for(RouteIdType rt : values()) {
			if (rt.id.equalsIgnoreCase(value)) {
				return rt;
			}
		}
		return null;
	}
	
}
