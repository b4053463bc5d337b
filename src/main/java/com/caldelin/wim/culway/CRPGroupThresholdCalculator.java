package com.caldelin.wim.culway;

import com.wellalin.traffic.common.NameDescriptionInterface;

import org.solrinix.cal44.CRPFile;

/**
 * statistical types of calculation.
 *
 */
public interface  CRPGroupThresholdCalculator extends NameDescriptionInterface {


	/**
	 * Apply to data
	 * @param data to alter
	 * @param loadFactors the load factors 
	 * @param isSystemSpecific if true, fileFile contains calibration factors for a number of sites, otherwise it contains calibration factors for a single site and only the first set of factors will be considered 
	 */
	void calculate(CRPFile data, CulwayLocationLoadFactors loadFactors, boolean isSystemSpecific);
	
}
