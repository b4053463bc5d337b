/*
 * Fixed site group named ALL that stands for every station; matches tests a group name against
 * that exact, case-sensitive name.
 */
package com.wellalin.traffic.common;

public final class VirtualStationGroup_AllStations extends SiteGroup {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "ALL";
	
	public VirtualStationGroup_AllStations() {
		this( "All stations" );
	}
	
	public VirtualStationGroup_AllStations( String description ) {
		setName( NAME );
		setDescription( description );
	}
	
	/**
	 * A null name gives false.
	 */
	public static boolean matches( String name ) {
		return NAME.equals( name );
	}
}
