/*
 * Rejects an annual grid whose count of hours with status 1 falls below 168, by calling
 * ThrowWimnetException with the year, the threshold, the actual hours and the checker's name.
 */
package com.wellalin.traffic.adt.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.DataCoverageChecker;
import com.wellalin.traffic.common.LoggingPosition;

public class TPE_DataCoverageChecker extends DataCoverageChecker {

	private int failIfLessThan=0;
	private String name=null;
	
	public TPE_DataCoverageChecker(String name){
		this.name=name;
		// 168 is the number of hours in one week.
		this.failIfLessThan=168;
	}
	
	@Override
	public void assertEnoughData(AnnualTallyGrid actualdata,LoggingPosition lp) throws Exception{
		int actualHours=actualdata.countStatusHoursInYear(1);
		if (actualHours==0)ThrowWimnetException.notEnoughDataForAnnualEstimate(lp,actualdata.getEndYear(), failIfLessThan, actualHours,this.name);
		// The check against zero above reports the same values, so this line alone covers every
		// count below 168.
		if (actualHours<failIfLessThan)ThrowWimnetException.notEnoughDataForAnnualEstimate(lp,actualdata.getEndYear(), failIfLessThan, actualHours,this.name);
	}

}
