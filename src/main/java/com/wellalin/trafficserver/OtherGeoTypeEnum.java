package com.wellalin.trafficserver;

public enum OtherGeoTypeEnum {
	address,

	/** Normally don't need this unless you want the actual getPageID to do something unique */
	network {
		@Override
		public String getPageID(boolean hasID) {
			// Without an id the list page is used instead of the item page.
			if (!hasID) return "network_list";
			else return name();
		}
	},
	network_list,
	/** Normally don't need this unless you want the actual getPageID to do something unique */
	stationgroup {
		@Override
		public String getPageID(boolean hasID) {
			if (!hasID) return "stationgroup_list";
			else return name();
		}
	},
	point, street, intersection, region_list, city_list, stationgroup_list;
	public String getPageID(boolean hasID) {
		// Default: no page without an id, otherwise the constant's name.
		if (!hasID) return null;
		else return name();
	}
}
