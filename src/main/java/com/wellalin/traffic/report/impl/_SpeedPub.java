/*
 * Published-values report that reuses _AnnualRoadUsePub, differing only in its report info and in
 * the published property keys it requests.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _SpeedPub extends _AnnualRoadUsePub {

	public _SpeedPub() {
	}
	
	
	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"speedpub",
				/*version*/ "2",
				false,
				false,
				true,
				false,
				true,
				false,
				false,
				false,
				248,
				249);
		return result;
	}
	
	@Override
	protected String[] getProperties(ReportRequest request) {
		// Besides the four named keys, it requests PUB_ABOVESPEEDPCTKPH for offsets 5 to 25 in
		// steps of 5, and PUB_SPEEDPCTL for 85.
		return new String[] {
				/*0*/"aadt",
				/*1*/"spdlim",
				/*2*/"spdavg",
				/*3*/"spdpctlim",
				/*4*/PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(5),
				/*5*/PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(10),
				/*6*/PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(15),
				/*7*/PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(20),
				/*8*/PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(25),
				/*9*/PublishedValueKeys.PUB_SPEEDPCTL(85),
		};
	}


}
