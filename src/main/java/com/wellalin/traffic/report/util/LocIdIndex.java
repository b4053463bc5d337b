/*
 * Maps a station's logging position ids to their array index, direction and lane. It is built
 * either from a station or from three parallel arrays. Lookups by index read the arrays, and
 * lookups by id use hash maps. Directions are kept as strings and parsed to int when asked for,
 * with 0 returned when parsing fails.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocIdIndex {
	private int[] locIds;
	private int[] lanes;
	private String[] dirs;
	private HashMap<Integer, Integer> idindex = new HashMap<Integer, Integer>();
	private HashMap<Integer, String> dirindex = new HashMap<Integer , String>();

	/**
	 * Direction and lane for each id come from the matching station position, in the order of the
	 * logging position array.
	 */
	public LocIdIndex(TrafficMonitoringStation station) {
		int[] locids = station.getLoggingPositions().toArray();
		String[] dirs = new String[locids.length];
		int[] lanes = new int[locids.length];
		for (int i = 0; i < locids.length; i++)  {
    		dirs[i] = station.getPositionById(locids[i]).getDirectionTo();
    		lanes[i] = station.getPositionById(locids[i]).getLaneAsInt();
    	}
		
		configureFrom(locids, dirs, lanes);
	}

	public LocIdIndex(int[] locids, String[] dirs, int[] lanes) {
		configureFrom(locids, dirs, lanes);
	}

	/**
	 * The given arrays are stored as they are. For a duplicate id, the later index wins in
	 * idindex, so size() can be smaller than the array length. A null direction is stored as "0"
	 * in dirindex but stays null in dirs.
	 */
	private void configureFrom(int[] locids, String[] dirs, int[] lanes) {
		this.locIds = locids;
		this.dirs = dirs;
		this.lanes = lanes;
		for (int i = 0; i < locids.length; i++) {
			idindex.put(locIds[i], i);
			dirindex.put(locIds[i], (dirs[i] != null) ? dirs[i] : "0");
		}
	}

	public int getLocId(int index) {
		return locIds[index];
	}

	public int getIndexFromLocId(int locId) {
		// An unknown id makes get return null, and unboxing it throws NullPointerException.
		return idindex.get(locId);
	}

	public List<Integer> toSortedLocIDs() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		result.addAll(idindex.keySet());
		Collections.sort(result);
		return result;
	}

	public int getDirFromLocId(int locId) {
		try {
		// A missing or non-numeric direction returns 0.
		return Integer.parseInt(dirindex.get(locId));
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getDir(int index) {
		try {
			return Integer.parseInt(dirs[index]);
		} catch (Exception ex) {
			return 0;
		}
	}

    public int getLane(int index) {
        return lanes[index];
    }

	public int size() {
		// Counts distinct location ids rather than array entries.
		return idindex.size();
	}

	public String toLocIdString() {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < locIds.length; x++) {
			if (x > 0)
				sb.append(',');
			sb.append(locIds[x]);
		}
		return sb.toString();
	}

	public String toDirString() {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < dirs.length; x++) {
			if (x > 0)
				sb.append(',');
			sb.append(dirs[x]);
		}
		return sb.toString();
	}

    public String toLaneString() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < lanes.length; x++) {
            if (x > 0)
                sb.append(',');
            sb.append(lanes[x]);
        }
        return sb.toString();
    }

}
