/*
 * Keeps daily quality-metric records in insertion order and indexes them by lower-cased station
 * id, so getRecord lookups ignore case. add and clear keep the list and the map in step. A
 * repeated station id stays twice in the list, but the map holds only the latest record.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.StationIdentificationComparator;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

class StandardDailyQualityMetricsList implements Iterable<StandardDailyQualityMetrics> {
	
	
	private ArrayList<StandardDailyQualityMetrics> data = new ArrayList<StandardDailyQualityMetrics>();
	private HashMap<String, StandardDailyQualityMetrics> map_bystationid = new HashMap<String, StandardDailyQualityMetrics>();
	

	@Override
	public Iterator<StandardDailyQualityMetrics> iterator() {
		return data.iterator();
	}

	
	public void add(StandardDailyQualityMetrics value) {
		data.add(value);
		// Needs a non-null value with a non-null station id.
		map_bystationid.put(value.getStationId().toLowerCase(), value);
	}


	public int size() {
		return data.size();
	}


	public void clear() {
		data.clear();
		map_bystationid.clear();
	}


	public StandardDailyQualityMetrics get(int index) {
		return data.get(index);
	}


	public StandardDailyQualityMetrics getRecord(String clientId) {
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
		
		ArrayList<StandardDailyQualityMetrics> newSortedList = new ArrayList<StandardDailyQualityMetrics>();
		ArrayList<StandardDailyQualityMetrics> remaining = new ArrayList<StandardDailyQualityMetrics>(data);
		// For each sorted id, takes the first remaining record with exactly that id. The ids come
		// from the records themselves, so every record is placed once and records with equal ids
		// keep their order. The map holds the same objects and needs no update.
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
