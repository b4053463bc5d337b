/*
 * Reuses the _AnnualRoadUsePub report logic and changes only its registration info, under the name
 * "speedannualhourlypub".
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

public class _SpeedAnnualHourlyPub extends _AnnualRoadUsePub {


	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("speedannualhourlypub", "2", false, true, false, false,
				true, false, false, false, 248, 249);
		return result;
	}
}
