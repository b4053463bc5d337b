package com.wellalin.traffic.common;

/**
 * Virtual station group for stations that belong to no group.
 */
public final class VirtualStationGroup_StationsWithoutAGroup extends SiteGroup {
	private static final long serialVersionUID = 1L;

	/**
	 * Uses the empty name to stand for stations with no group.
	 */
	public VirtualStationGroup_StationsWithoutAGroup( String description ) {
		super.setName( "" );
		setDescription( description );
	}

}
