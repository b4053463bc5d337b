/*
 * Orders TrafficDataFile objects by a TrafficDataFileSortOrder key. Composite keys chain
 * single-key comparisons as tie-breakers: load status first, then station or logger id, then date
 * or file name. Strings compare case-insensitively with nulls last, and long values reduce to -1,
 * 0 or 1.
 */
package com.wellalin.traffic.common;

import java.util.Comparator;

class TrafficDataFileListSort implements Comparator<TrafficDataFile> {
	
	private TrafficDataFileList.TrafficDataFileSortOrder sortKey;
	
	public  TrafficDataFileListSort	(TrafficDataFileList.TrafficDataFileSortOrder sortKey){
		
		this.sortKey = sortKey;
	}
	

	@Override
	public int compare (TrafficDataFile left, TrafficDataFile right) {
		return compare (this.sortKey, left, right);
	}

	/**
	 * Composite cases call this method again with a single key, so each single-key rule lives in
	 * one place.
	 */
	public int compare (TrafficDataFileList.TrafficDataFileSortOrder sortKey, TrafficDataFile left, TrafficDataFile right) {
		
		switch (sortKey) {
		
		case SORTBY_DATE: return compareDates(left, right);
		// Files with equal logger ids fall back to first-time order.
		case SORTBY_STATIONID: {
			final int result = compareLoggerIds(left, right);
			if (result == 0) {
				return compareDates(left, right);
			} else {
				return result;
			}
		}
		case SORTBY_FILENAME: return compareFilenames(left, right);
		case SORTBY_STATUS: return compareStatus(left, right);
		case SORTBY_SIZE: return compareSizes(left, right);		
			
		case SORT_STATUS_STATIONID_FILENAME: {
			int result = compare(TrafficDataFileList.TrafficDataFileSortOrder.SORTBY_STATUS, left, right);
			if (result == 0) 
				result = compare(TrafficDataFileList.TrafficDataFileSortOrder.SORTBY_STATIONID, left, right);
			if (result == 0) 
				result = compare(TrafficDataFileList.TrafficDataFileSortOrder.SORTBY_FILENAME, left, right);
			return result;
			
		}
		
		case SORT_LOADERROR_STATIONID_FILENAME: {
			TrafficDataFile.EnumLoadStatus leftStatus = left.getStatus();
			TrafficDataFile.EnumLoadStatus rightStatus = right.getStatus();
			if (leftStatus == rightStatus) {
				int result = compareLoggerIds(left, right);
				if (result == 0) {
					result = compareFilenames(left, right);
				}	
				return result;
			} else {
				// Different statuses order by their status id, and a lower id comes first.
				return leftStatus.getStatusId() - rightStatus.getStatusId();
			}

		}
		case SORT_LOADERROR_STATIONID_DATE: {
			TrafficDataFile.EnumLoadStatus leftStatus = left.getStatus();
			TrafficDataFile.EnumLoadStatus rightStatus = right.getStatus();
			if (leftStatus == rightStatus) {
				int result = compareLoggerIds(left, right);
				// Ties in logger id fall back to first time, and then to file name.
				if (result == 0) { result = compareDates(left, right);
					if (result == 0) 
					result = compareFilenames(left, right);
				}
				return result;
			} else {
				return leftStatus.getStatusId() - rightStatus.getStatusId();
			}

		}
		case SORTBY_VEHCOUNT : return left.getADT()-right.getADT();
		case SORTBY_IMPORTTIME: return compareDates(left, right);
		// Keys without a case, such as SORTBY_FILEID, compare every pair as equal.
		// Collections.sort is stable, so the order stays as it was.
		default: return 0;
		}
		
	}
	
	// private compareXX methods
	private int compareStatus(TrafficDataFile left,
			TrafficDataFile right) {
		
		return left.getStatus().getStatusId() - right.getStatus().getStatusId();		
	}
	
	// returns -1, 0 or 1
	private int compareLongs(long left, long right) {
		// A positive difference maps to 1 and a negative one to -1. Example: 5 and 9 give -4, so
		// the result is -1.
		long result = left - right;
		if(result > 0) {
			return 1;
		} else if (result < 0) {
			return -1;
		}
		return 0;
	}

	private int compareDates(TrafficDataFile left,
			TrafficDataFile right) {
		
		return compareLongs(left.getFirstTime(), right.getFirstTime());
	}
	
	private int compareSizes(TrafficDataFile left,
			TrafficDataFile right) {

		return compareLongs(left.getLength(), right.getLength());
	}
	
	private int compareFilenames(TrafficDataFile left,
			TrafficDataFile right) {
		
		return compareStrings(left.getName(), right.getName());
	
	}
	
	private int compareLoggerIds(TrafficDataFile left,
		TrafficDataFile right) {

		return compareStrings(left.getStationId_Or_LoggerId(), right.getStationId_Or_LoggerId());
	
	}

	
	// nulls sort last
	private int compareStrings(String left, String right) {
		// Also covers the case where both strings are null.
		if(left == right) {
			return 0;
		}
		if(left == null) {
			return 1;
		} else if (right == null) {
			return -1;
		}
		
		return left.compareToIgnoreCase(right);
	}
	
}
