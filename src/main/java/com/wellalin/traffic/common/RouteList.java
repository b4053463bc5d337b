/*
 * An insertion-ordered list of Road objects that can merge another list, group roads by road
 * system code, and sort itself.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RouteList implements Iterable<Road>{
	private final ArrayList<Road> data = new ArrayList<Road>();
	
	public RouteList() {
	}
	
	@Override
	public Iterator<Road> iterator() {
		return data.iterator();
	}
	
	public void add(Road road) {
		data.add(road);
	}
	
	public int size() {
		return data.size();
	}
	
	/**
	 * Only roads already in this list before the call are checked against. If two incoming roads
	 * share a new description, both are added. Example: this list holds "A"; merging "A", "B", "B"
	 * adds both "B"s.
	 */
	public void addAllHavingNonUniqueDescriptions(RouteList routes) {
		HashMap<String,Road> byNumber = new HashMap<String, Road>();
		for(Road rt : data) {
			byNumber.put(rt.getDescription(), rt);
		}
		for(Road rt : routes) {
			if (!byNumber.containsKey(rt.getDescription())) {
				data.add(rt);
			}
		}
	}
	
	/**
	 * Groups roads under the system code of their route number, keeping list order within each
	 * group. Grouping depends on RoadSystemCode equality as the map key.
	 */
	public Map<RoadSystemCode, List<Road>> splitBySystem() {
		Map<RoadSystemCode, List<Road>> result = new HashMap<RoadSystemCode, List<Road>>();
		for(Road r: this) {
			RoadSystemCode systemCode = r.getRouteNumber().getSystemCode();
			List<Road> routesForSystem = result.get(systemCode);
			if (routesForSystem == null) {
				routesForSystem = new ArrayList<Road>();
				result.put(systemCode, routesForSystem);
			}
			routesForSystem.add(r);
		}
		return result;
	}
	
	public void sort() {
		Collections.sort(data);
	}
	
	public void sortByWKRouteNumber() {
		Collections.sort(data, new WKRouteNumberSort());
	}
	
	public class WKRouteNumberSort implements Comparator<Road>{
		@Override
		public int compare(Road arg0, Road arg1) {
			// Reference equality covers the case where both client ids are null. Otherwise a null
			// id is ranked as "".
			if (arg0.getClientId()==arg1.getClientId()) {
				return 0;
			}
			
			if (arg0.getClientId()==null) {
				return "".compareTo(arg1.getClientId());
			}
			
			if (arg1.getClientId()==null) {
				return arg0.getClientId().compareTo("");
			}
			
			// With both client ids present, the ordering is decided by the route numbers, not by
			// the client ids.
			return arg0.getRouteNumber().compareTo(arg1.getRouteNumber().getSystemCode());
		}
	}
	
}
