package com.wellalin.traffic.sectioncomp;

/**
 * An algorithm that provides segment growth factors.
 *
 */
public interface SegmentGrowthAlgorithm {
	/**
	 * Short name of the algorithm.
	 */
	String getDescription();
	
	/**
	 * Rebuild the internal cache of information.
	 * @param year
	 * @throws Exception
	 */
	void recompute(int year) throws Exception;
	
	/**
	 *  Get the growth matrix for the year.
	 * @param year
	 * @return A matrix of growth fractions.
	 * @throws Exception 
	 */
	SegmentGrowthMatrix get(int year) throws Exception;
}
