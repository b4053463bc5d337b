/*
 * Reports gaps and overlaps between consecutive data files at each station of a group. Each
 * station's file-control records in the time range are sorted by first time, and each adjacent
 * pair is compared. An overlap is recorded when the next file starts before the previous one ends,
 * and a gap when the next file starts more than the tolerance after it ends.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.DuplicateDataReportResult;

public class _DuplicateDataReport extends Report {

	public ReportInfo getInfo() {
		ReportInfo result=new ReportInfo("duplicatedata", "1", 
				false, false, true, false, true, true, false, false,773,774);
		result.getStandardParameters().stationGroupSelectDefault=1;
		return result;
	}

	protected ReportResult doReportGroup(ReportRequest request,String sitegroup) throws Exception {
		final int TOLERANCE_HRS=request.getParameter("tolerancehrs",2);
		// The tolerance comes from the tolerancehrs parameter, 2 hours by default, and is
		// converted to milliseconds to compare with file times.
		final long TOLERANCE_MSEC=TOLERANCE_HRS*TimeUtils.MSEC_IN_HOUR;
		DuplicateDataReportResult result=new DuplicateDataReportResult();
		long from=request.getFromTime(), to=request.getToTime();
		StationList sites=super.getStationsInGroup(sitegroup, false, false);
		for (int i=0;i<sites.size();i++) {
			//check the file control table for data at this site
			TrafficDataFileList files = super.getService().getPs().getPsFileControl().getBySite(sites.get(i).getId(), from, to, false);
			files.sortByFirstTime(true); //sort ascending order to catch the dupes at the bottom
			// Compares file j with file j+1, so a station with fewer than two files produces no
			// records.
			for (int j=0; j<files.size()-1;j++) {//j is the lower band of the times
				TrafficDataFile file1=files.getFile(j);
				TrafficDataFile file2=files.getFile(j+1);
				long lastTime=file1.getLastTime();
				long nextTime=file2.getFirstTime();
				// For example, file1 ending at 10:00 and file2 starting at 09:30 is recorded as an
				// overlap of +30 minutes.
				if (lastTime+TOLERANCE_MSEC>nextTime && lastTime>nextTime) //overlap
					result.addRecord(true, sites.get(i), file1, file2, lastTime-nextTime);
				// With the 2-hour default, an end at 10:00 and a next start at 13:00 is recorded
				// as a gap with a stored difference of -3 hours; pauses of up to 2 hours are not
				// reported.
				if (nextTime-lastTime>TOLERANCE_MSEC) //gap
					result.addRecord(false, sites.get(i),file1,file2,lastTime-nextTime);
			}
		}
		return result;
	}

}
