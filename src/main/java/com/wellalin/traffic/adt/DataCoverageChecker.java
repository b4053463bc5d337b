/*
 * Provides the grid coverage check hook; this one accepts every grid without checking.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.LoggingPosition;

public class DataCoverageChecker {
	
	public void assertEnoughData(AnnualTallyGrid result,LoggingPosition lp) throws Exception {
		//NO-OP
	}
	

}
