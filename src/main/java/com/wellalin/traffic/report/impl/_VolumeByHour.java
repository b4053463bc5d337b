/*
 * Volume-by-hour report. It moves the request's range onto midnights, writes the trimmed end back
 * into the request, and rejects ranges longer than the configured maximum export days. It then
 * feeds the tallies of all given positions into a _VolumeHourlyResultBridge built with timeinc
 * (default 24) and an optional vehicle class. Subclasses can change the end of the range through
 * getToTime and the output form through useTotalOrHourly.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.util.GregorianCalendar;

public class _VolumeByHour extends Report
{
   @Override
   public ReportInfo getInfo()
   {
      return new ReportInfo( "volumebyhour", "1.0", false, true, false, true, true, true, true, true,
                1329, 1330 );
   }

   @Override
   public ReportResult doReportSingle( ReportRequest req, int locid ) throws Exception
   {
      int[] locids =
      {
         locid
      };
      return doReportCombined( req, locids );
   }

   /**
    * The base version ignores gcFrom and takes the to time's day through resetMidnight.
    */
   protected GregorianCalendar getToTime( GregorianCalendar gcFrom,long toTime )
   {
        GregorianCalendar gcTo = TimeUtils.newCalendar( toTime );      
        TimeUtils.resetMidnight( gcTo );
        return gcTo;
   }
   
   @Override
   protected ReportResult doReportCombined( ReportRequest request, int[] locids ) throws Exception
   {
      GregorianCalendar gcFrom = TimeUtils.newCalendar( request.getFromTime() );
      TimeUtils.resetMidnight( gcFrom );
      GregorianCalendar gcTo = getToTime(gcFrom,request.getToTime() );
      // The trimmed end is stored back into the request before the tallies are read with that
      // request.
      request.setToTime( gcTo.getTimeInMillis() );
      int vehClass              = request.getParameter( "vehclass", -1 );
      // The day count is measured between the two trimmed calendars; a count equal to maxDays is
      // still accepted.
      int days = TimeUtils.daysDifference( gcFrom.getTimeInMillis(), gcTo.getTimeInMillis() );
      int maxDays=WimnetWebHelper.getWimnetService().getConfiguration().getMaxExportDays();
      if( days>maxDays  ) ThrowWimnetException.tooMuchDataExported( maxDays, days );
      int timeinc = request.getParameter( "timeinc", 24);
      _VolumeHourlyResultBridge result = new _VolumeHourlyResultBridge( timeinc, vehClass, locids );
      // The default vehClass of -1 turns the class flag off; any value of 0 or more turns it on.
      super.getTalliesFromLocations( request, locids, result,( vehClass > -1 ),true );
      // With the base useTotalOrHourly returning true, the total result over the trimmed range is
      // produced.
      ReportResult res=useTotalOrHourly()? result.toTotalResult( gcFrom.getTimeInMillis(), gcTo.getTimeInMillis() )
              : result.toByLaneResult();
      return res;
   }

   /**
    * Hook for subclasses; the base class always picks the total result.
    */
   protected boolean useTotalOrHourly()
   {
        return true;
   }
}
