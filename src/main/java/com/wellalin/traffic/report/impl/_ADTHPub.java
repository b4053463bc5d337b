package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _ADTHPub extends _AnnualRoadUsePub {

	public _ADTHPub()  {
		super();
	}

	@Override
	public ReportInfo getInfo()  {
		ReportInfo result = ReportInfo.createForPubs("adthpub", "1", 
				true //does need position ID
				,hasAus()
				,false //no 'combined location IDs'	
				,true, //needsDayOfWeek
				374
				,375
				);
		result.getStandardParameters().needsWeekdaysOrAllDays = true;
		return result;
	}

	@Override
	protected String[] getProperties(ReportRequest request)  {
		int dow = request.getParameter("dayofweek", -1);
		// A dayofweek value of 7 picks the weekday profile keys; any other value, including the
		// default -1, picks all-days.
		boolean weekdayOrAllDays = (dow == 7); 		//ADTH: you have to use this to select the correct prop
		
		// One published key per hour of the day, 0 to 23.
		String result[] = new String[24];
		for (int h=0; h < 24; h++) {
			if (weekdayOrAllDays) {
				result[h] = PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(h);
			} else {
				result[h] = PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(h);
			}
		}
		return result;
	}
}
