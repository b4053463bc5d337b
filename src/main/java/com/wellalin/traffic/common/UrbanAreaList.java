/*
 * Holds UrbanArea objects in insertion order, duplicates included, and derives new lists from
 * them: copies sorted by name or by population, and lists filtered by primary region. These
 * derived lists get their own backing list, so this list's order never changes, but they hold the
 * same UrbanArea objects. contains relies on UrbanArea.equals, which compares names ignoring case.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UrbanAreaList implements Iterable<UrbanArea> {
private List<UrbanArea> data = new ArrayList<UrbanArea>();

	public UrbanAreaList() {}
	/**
	 * Adopts the given list directly; the sort methods pass in lists they have just built.
	 */
	private UrbanAreaList(List<UrbanArea> ua) {data= ua;}
	
	public void add(UrbanArea ua) {
		data.add(ua);
	}
	
	public boolean contains(UrbanArea ua) {
		return data.contains(ua);
	}
	
	public int size(){return data.size();}
	
	public Iterator<UrbanArea> iterator(){return data.iterator();}
	
	public UrbanAreaList sortByName() {
		List<UrbanArea> cities = new ArrayList<UrbanArea>();
		for (UrbanArea ua:data) {
			cities.add(ua);
		}
		Collections.sort(cities, new SortByName());
		return new UrbanAreaList(cities);
	}
	
	public UrbanAreaList sortByPopulation() {
		List<UrbanArea> cities = new ArrayList<UrbanArea>();
		for (UrbanArea ua:data) {
			cities.add(ua);
		}
		Collections.sort(cities, new SortByPopulation());
		return new UrbanAreaList(cities);
	}
	
	/**
	 * Gets all the primary regions -- from ultra short w/ only 2 letters up to super long
	 * descriptions like "North Central Texas Council of Governments".
	 * @return
	 */
	public Set<String> getPrimaryRegions() {
		// TreeSet sorts region names in case-sensitive String order and drops duplicates.
		TreeSet<String> pr = new TreeSet<>();
		for (UrbanArea ua:data) {
			if (ua.primaryregion != null)
				pr.add(ua.primaryregion);
		}
		return pr;
	}
	
	/**
	 * Get all the urban areas that belong to a primary region.
	 * @param primaryRegion
	 * @return
	 */
	public UrbanAreaList selectPrimaryRegion(String primaryRegion) {
		UrbanAreaList result = new UrbanAreaList();
		for (UrbanArea ua:data) {
			// The == test makes a null argument select areas with no region; otherwise matching is
			// exact and case-sensitive.
			if (ua.primaryregion == primaryRegion || (ua.primaryregion != null && ua.primaryregion.equals(primaryRegion))) {
				result.data.add(ua);
			}
		}
		return result;
	}
	
	private class SortByName implements Comparator<UrbanArea>{
		@Override
		public int compare(UrbanArea o1, UrbanArea o2) {
			// "austin" and "Austin" compare equal, and Collections.sort is stable, so they keep
			// their input order.
			return o1.name().compareToIgnoreCase(o2.name());
		}
	  }
	  
	  private class SortByPopulation implements Comparator<UrbanArea>{
		@Override
		public int compare(UrbanArea o1, UrbanArea o2) {
			// Sorts by ascending population: 500 against 2000 gives -1500, so the smaller area
			// comes first.
			return o1.population() - o2.population();
		}
	  }
}
