package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.util.GregorianCalendar;

/**
 * reports, per hour, the volume of the first of 2 directions as a percentage
 * of the combined volume of both directions. The logging positions of the
 * first direction are labelled as the "A" entry in the result, and those of
 * the second direction "B"
 */
public class _VolumeRatioDailyReport extends Report
{

	public _VolumeRatioDailyReport()
	{
	}

	public ReportInfo getInfo()
	{
		ReportInfo result=new ReportInfo("volumeratiodaily","1",false,true,false,false,true,true,true,true,1202,1202);
		return result;
	}
	
	public ReportResult doReportSingle(ReportRequest request,int locid) throws Exception
	{
		return doReportCombined(request,new int[] {locid});
	}
	
	public ReportResult doReportCombined(ReportRequest request,int[] locids) throws Exception
	{
		/**
		 * get the times
		 */
		GregorianCalendar gcFrom=TimeUtils.newCalendar(request.getFromTime());		TimeUtils.resetMidnight(gcFrom);
		// Both ends are truncated to midnight, so days counts whole days between them.
		GregorianCalendar gcTo=TimeUtils.newCalendar(request.getToTime());			TimeUtils.resetMidnight(gcTo);
		int days=TimeUtils.daysDifference(gcFrom.getTimeInMillis(),gcTo.getTimeInMillis());

		/**
		 * checks in place in case to much data is being exported
		 */
		int maxDays=WimnetWebHelper.getWimnetService().getConfiguration().getMaxExportDays();
		// Stops the report before any data is read when the range exceeds the configured export
		// limit.
		if(days>maxDays) ThrowWimnetException.tooMuchDataExported(maxDays,days);
		
		/**
		 * check that the site being reported upon has the expected number of directions 
		 */
		TrafficMonitoringStation station=request.getSite();
		int[] directions=station.getLoggingPositions().destinationDirections();
		// The ratio only makes sense for exactly two directions; other sites are rejected here.
		if(directions.length!=2) ThrowWimnetException.siteHasUnexpectedDirections(station,2);

		int countLocationsDone=0;
		// Progress runs over all positions of both directions, counted by countLocationsDone.
		super.getMeter().setProgressTarget(station.size());
		
		/**
		 * collect the tallies into a ratio bridge
		 */
		_VolumeTallyRatioResultBridge result=new _VolumeTallyRatioResultBridge(gcFrom.getTimeInMillis(),days,"numvehs","numvehs");
		
		/**
		 * put vehicle details for direction 1 into the result A 
		 */
		result.inputAorB=true;
		// The direction flag must be set before reading, since the bridge routes each tally by
		// inputAorB at the time it arrives.
		LoggingPositionList lps=station.getLoggingPositions().getDirection(directions[0],true);
		for(int i=0;i<lps.size();i++)
		{
			super.getMeter().progress(countLocationsDone);
			LoggingPosition lp=lps.getPosition(i);
			super.getTalliesFromLocation(request,lp.getId(),result,false,true);
			countLocationsDone++;
		}

		/**
		 * put vehicle details for direction 2 into the result B
		 */
		result.inputAorB=false;
		// From here on every tally goes into B; this must follow the whole direction 1 loop.
		lps=station.getLoggingPositions().getDirection(directions[1],true);
		for(int i=0;i<lps.size();i++)
		{
			super.getMeter().progress(countLocationsDone);
			LoggingPosition lp=lps.getPosition(i);
			super.getTalliesFromLocation(request,lp.getId(),result,false,true);
			countLocationsDone++;
		}		
		
		/**
		 * return result
		 */
		return result.calculateResult();
	}

}
