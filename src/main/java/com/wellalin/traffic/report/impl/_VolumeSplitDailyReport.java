/*
 * Reuses the daily volume report unchanged and gives it its own report info under the key
 * volumesplitdaily.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

public class _VolumeSplitDailyReport extends _VolumeDailyReport
{

	public _VolumeSplitDailyReport()
	{
	}

	public ReportInfo getInfo()
	{
		ReportInfo result=new ReportInfo("volumesplitdaily","1",false,true,false,false,true,true,true,true,368,369);
		return result;
	}
	
}
