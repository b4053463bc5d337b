/*
 * A _AnnualRoadUsePub variant that requests the seven published daily-profile values, indices 0 to
 * 6, whatever the request.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _ADTWPub extends _AnnualRoadUsePub {

	public _ADTWPub()  {
		super();
	}

	@Override
	public ReportInfo getInfo()  {
		return ReportInfo.createForPubs("adtwpub", "1", 
				true //does need position ID
				,hasAus()
				,false //no 'combined location IDs'	
				,true, //needsDayOfWeek
				378
				,379
				);
	}
	
	@Override
	protected String[] getProperties(ReportRequest request)  {
		// Keys are fixed in index order, so the output follows daily-profile indices 0 through 6
		// regardless of request parameters.
		String result[] = new String[] {
			PublishedValueKeys.PUB_AADAILYPROFILE(0),
			PublishedValueKeys.PUB_AADAILYPROFILE(1),
			PublishedValueKeys.PUB_AADAILYPROFILE(2),
			PublishedValueKeys.PUB_AADAILYPROFILE(3),
			PublishedValueKeys.PUB_AADAILYPROFILE(4),
			PublishedValueKeys.PUB_AADAILYPROFILE(5),
			PublishedValueKeys.PUB_AADAILYPROFILE(6)
		};
		return result;
	}
}
