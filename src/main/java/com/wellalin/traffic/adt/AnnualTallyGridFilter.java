package com.wellalin.traffic.adt;

/**
 * Implement this interface in order to filter tally grid data
 */
public interface AnnualTallyGridFilter {
	/**
	 * Process a tally grid record
	 * @param record
	 * @return boolean If true, the iteration continues, otherwise the remaining hours
	 * of the current day are skipped, and iteration for the next day will start
	 */
	public boolean filter(AnnualTallyGridRecord record);
}
