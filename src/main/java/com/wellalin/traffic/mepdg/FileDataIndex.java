package com.wellalin.traffic.mepdg;

import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;

/**
 * Summary data of a file, used to filter files per the input selection
 * criteria and to show in the list of files to pick from.
 */
public class FileDataIndex {
			
	/**
	 * Holds either a site id or a combination id. The name is all that tells the two apart.
	 */
	public int site_Or_CombinationID;

	public int locID;
	
	public int getLocID() { return locID; }
	
	/**
	 * The year to which this data applies
	 */
	public int year;
	
	/**
	 * Actual number of trucks in the file
	 */
	public int numberOfTrucks;
	
	/**
	 * Number of hours of data in the file
	 */
	public int numberOfHours;
	
	/**
	 * True if there is at least one hour of data
	 */
	public boolean hasData() {
		return numberOfHours > 0;
	}
	
	/**
	 * Assigns the summary items from the spectra result
	 */
	public void setSummary(FHWA2002dgLoadSpectraResult spectraResult) {
		// Both counts are overwritten together, so hasData() then reflects only the hours reported
		// by this spectra result.
		numberOfTrucks = spectraResult.numberOfTrucks();
		numberOfHours = spectraResult.numberOfHours();
	}
}
