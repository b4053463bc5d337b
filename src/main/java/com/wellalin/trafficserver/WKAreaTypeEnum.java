/*
 * Lists two well-known area kinds, each pairing a display description with a GeoType, and
 * getGeoType looks up that GeoType from a constant name.
 */
package com.wellalin.trafficserver;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.IdDesc;

public enum WKAreaTypeEnum implements IdDesc {
	primaryregion ("Region"   , GeoType.region),
	urbanarea ("Urban Area"   , GeoType.city)
	;
	private final String description;
	private final GeoType geotype;
	
	private WKAreaTypeEnum(final String d, final GeoType gt) {
		description = d;
		geotype = gt;
	}

	/**
	 * Matches typeID against constant names exactly, case included: "urbanarea" gives
	 * GeoType.city, and an unknown name gives null.
	 */
	public static GeoType getGeoType(String typeID) {
		for (WKAreaTypeEnum rt : values()) {
			if (typeID.equals(rt.name())) return rt.geotype;
		}
		return null;
	}
	
	@Override
	public String getId() {
		return this.name();
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Appends "s" to the description, so "Urban Area" becomes "Urban Areas".
	 */
	public String getPluralTerm() {
		return getDescription() + "s";
	}
}
