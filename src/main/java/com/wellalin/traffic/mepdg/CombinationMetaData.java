package com.wellalin.traffic.mepdg;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of FileDataIndex entries grouped together as one
 * combination.
 */
public class CombinationMetaData {
	
	/**
	 * Gets the year of the sites in the combination, if all the sites
	 * are from the same year. If not, or if no indexes, then returns 0
	 */
	public int infoYear() {
		if( indexes.size() == 0 )
			return 0;
		else if( indexes.size() == 1 )
			return indexes.get(0).year;
		else {
			// Year 0 means the sites' years differ, so a combination with no sites and one with
			// mixed years cannot be told apart.
			int yr=indexes.get(0).year;
			for(int i=1; i<indexes.size(); i++ )
				if( yr != indexes.get(i).year )
					return 0;
			return yr;
		}
	}

	public String infoDesc;
	
	public String userName;
	
	public CombinationMetaData(int idx ) {
		super();
		this.combID = idx;
	}
	
	public final int combID;

	public final List<FileDataIndex> indexes = new ArrayList<FileDataIndex>();
	

	/**
	 * Returns the ids in list order. Duplicates are kept, so the array length always equals the
	 * number of indexes.
	 */
	public int[] getSiteIDs() {
		int result[] = new int[indexes.size()];
		for( int i=0; i<indexes.size(); i++ )
			result[i] = indexes.get(i).site_Or_CombinationID;
		return result;
	}

	/**
	 * Returns the first index with the id, or null when none matches. Later entries with the same
	 * id are never found.
	 */
	public FileDataIndex getFileDataFromSiteID(int siteID) {
		for( FileDataIndex fi : indexes )
			if( fi.site_Or_CombinationID == siteID )
				return fi;
		return null;
	}

	/**
	 * Distinct location ids in order of first appearance. contains() makes this quadratic in the
	 * number of indexes.
	 */
	public List<Integer> getLocIDs() {
		List<Integer> result = new ArrayList<Integer>();
		for( FileDataIndex fi : indexes )
			if( !result.contains(fi.getLocID()))
				result.add(fi.getLocID());
		return result;
	}

	public List<Integer> getYearsForLocID(int locID) {
		List<Integer> result = new ArrayList<Integer>();
		for( FileDataIndex fi : indexes ) 
			if( fi.getLocID() == locID && !result.contains(fi.year) )
				result.add(fi.year);
		return result;
	}

	/**
	 * Gets the total number of trucks over all indexes. NOT the number
	 * of trucks per day.
	 */
	public int getNumberOfTrucks() {
		// An int sum, so a very large total wraps around without any error.
		int result=0;
		for( FileDataIndex fdi : indexes )
			result += fdi.numberOfTrucks;
		return result;
	}

}
