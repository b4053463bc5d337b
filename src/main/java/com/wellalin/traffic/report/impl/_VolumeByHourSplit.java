/*
 * Volume-by-hour report limited to one day. getToTime always ends the range one day after its
 * start, whatever end the request carries. doReportOneDay builds a site-stream request for a given
 * day, with timeinc "0", and runs the parent's combined report over every monitored position of
 * the station.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.util.HistogramListReportResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class _VolumeByHourSplit extends _VolumeByHour
{
   public _VolumeByHourSplit()
   {
   }

   @Override
   public ReportInfo getInfo()
   {
      return new ReportInfo( "volumebyhoursplit", "1.0",
               ReportInfo.ReportParam.createArray(
                  "siteid", "timeinc", "vehclass" ),
               true, false, true, false, true, true, false, false, false, false, false, false,
               true,
               1672, 1330 );
   }
   
    @Override
    protected GregorianCalendar getToTime( GregorianCalendar gcFrom,long toTime )
    {
        // Starts from gcFrom, not the requested end, and adds one date before resetMidnight; a
        // from time on one day yields the following day.
        GregorianCalendar gcTo = TimeUtils.newCalendar( gcFrom.getTimeInMillis() );
        gcTo.add(Calendar.DATE,1);
        TimeUtils.resetMidnight( gcTo );
        return gcTo;
    }
    
   public HistogramListReportResult doReportOneDay( TimeUtils.DateTimeElements from, TrafficMonitoringStation station ) throws Exception
   {
        GregorianCalendar fromTime = from.newCalendar();
        // Cloning keeps fromTime unchanged while toTime is moved forward a day.
        GregorianCalendar toTime = (GregorianCalendar) fromTime.clone(); 
        toTime.add(Calendar.DATE,1);
        String timeinc = "0";
        ReportRequest req=ReportRequest.createSiteStream("volumebyhoursplit",null,station,timeinc,
                Stream.STREAM_TYPE.SITE, false,
                fromTime.getTimeInMillis(),toTime.getTimeInMillis(),null,null,
                1,  null, true, null, null );

        // The parent's combined report still calls getToTime through this class, so the one-day
        // end applies, and it returns the total result.
        return (HistogramListReportResult) super.doReportCombined(req,station.getMonitoredPositions().toArray());
   }
}
