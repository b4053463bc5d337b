/*
 * Keeps monthly quality-metric records in insertion order and indexes them by lower-cased station
 * id, so getRecord lookups ignore case. Null values are dropped, and get returns null past the end
 * instead of throwing. A repeated station id stays twice in the list, but the map keeps only the
 * latest record. Sorting reorders only the list.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.StationIdentificationComparator;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

class StandardMonthlyQualityMetricsList implements Iterable<StandardMonthlyQualityMetrics> {
	
	
	private ArrayList<StandardMonthlyQualityMetrics> data = new ArrayList<StandardMonthlyQualityMetrics>();
	private HashMap<String, StandardMonthlyQualityMetrics> map_bystationid = new HashMap<String, StandardMonthlyQualityMetrics>();
	

	@Override
	public Iterator<StandardMonthlyQualityMetrics> iterator() {
		return data.iterator();
	}

	
	public void add(StandardMonthlyQualityMetrics value) {
		// Dropping null here means the list and the map never hold null.
		if (value != null) {
			data.add(value);
			map_bystationid.put(value.getStationId().toLowerCase(), value);
		}
	}


	public int size() {
		return data.size();
	}


	public void clear() {
		data.clear();
		map_bystationid.clear();
	}


	public StandardMonthlyQualityMetrics get(int index) {
		// An index at or past the end yields null, but a negative index still reaches data.get.
		return index < data.size() ? data.get(index) : null;
	}


	public StandardMonthlyQualityMetrics getRecord(String clientId) {
		return map_bystationid.get(clientId.toLowerCase());
	}


	/**
	 * Sort the records based on the stationid values
	 * @param byStringOrByInt Passed to the station identification comparator.
	 */
	public void sortByStationId(boolean byStringOrByInt) {
		ArrayList<String> sids = new ArrayList<String>();
		for (int i=0; i<data.size(); i++) {
			sids.add(data.get(i).getStationId());
		}

		Comparator<String> comparator = StationIdentificationComparator.newComparator(byStringOrByInt);
		Collections.sort(sids, comparator);
		
		ArrayList<StandardMonthlyQualityMetrics> newSortedList = new ArrayList<StandardMonthlyQualityMetrics>();
		ArrayList<StandardMonthlyQualityMetrics> remaining = new ArrayList<StandardMonthlyQualityMetrics>(data);
		// Each sorted id claims the first remaining record with exactly that id. Every record is
		// placed once, records with equal ids keep their order, and the map, which holds the same
		// objects, is left alone.
		for (String stationId: sids) {
			for (int i=0; i<remaining.size(); i++) {
				if (remaining.get(i).getStationId().equals(stationId)) {
					newSortedList.add(remaining.remove(i));
					break;
				}
			}
		}
		data = newSortedList;
	}


}
