/*
 * Callback that receives stations one at a time, each with its region group and the names of its
 * selected groups.
 */
package com.wellalin.traffic.ps;

import java.util.ArrayList;
import java.util.List;

public interface RegionGroupCountReceiver {
	static class StationWithSelectedGroups {
		public int siteId;
		public int moniType;
		public int rfc;
		
		public String regionGroupName;
		
		public final List<String> groupNames = new ArrayList<String>();
	}
	
	boolean receive(StationWithSelectedGroups station);
}
