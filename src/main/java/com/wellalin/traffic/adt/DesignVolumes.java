/*
 * Derives design-volume figures from a tally grid: its daily average and its records ranked by
 * sortByValue.
 */
package com.wellalin.traffic.adt;

import com.ixnovia.math.Histogram;

import java.util.List;

public class DesignVolumes {
	public DesignVolumes(AnnualTallyGrid grid){
		// e.g. a grid total of 3,650,000 over 365 days gives 10,000.
		aadt = grid.sum() / grid.getDaysInYear() ;
		data = grid.sortByValue();
	}
	
	private List data;
	private double aadt;
	
	/**
	 * Counts from the end of the sorted list: item 0 is the last record, and item 1 the one before
	 * it.
	 */
	public AnnualTallyGridRecord getHighestVolume(int item) throws IncompleteDataException {
		return (AnnualTallyGridRecord) data.get( data.size()-item-1 );
	}

	public double fractionOfAADT(double value){
		try {
			// Floating-point division by zero does not throw
			if (aadt==0) return 0;
			return value / aadt;
		} catch (Exception ex){
			return 0;
		}
	}
	
	public AnnualTallyGridRecord getPercentile(double value) throws IncompleteDataException {
		new Histogram(0,30,100);
		
		return new AnnualTallyGridRecord();
		
		
	}
	
	
}
