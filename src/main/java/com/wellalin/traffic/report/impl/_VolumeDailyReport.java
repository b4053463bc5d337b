/*
 * Daily volume report. It trims the requested range with the configured maximum export days and
 * picks a bridge from the tallyproperty parameter. With none or "numvehs" it counts all vehicles;
 * with "numtrucks" it counts trucks using the request's classifier; any other name counts that one
 * property. It then streams the positions' tallies into that bridge and returns its result. Two
 * public helpers run the volume or truck variant directly for a given position list and range.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;

public class _VolumeDailyReport extends Report
{
   public _VolumeDailyReport()
   {
   }

   @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = new ReportInfo( "volumedaily", "1",
                  false, true, false, false,
                  true, true, true, true,
                  0, 0 );
      return result;
   }

   @Override
   public ReportResult doReportSingle( ReportRequest request, int locid ) throws Exception
   {
      int[] locids = new int[]
                  {
                     locid
                  };
      return doReportCombined( request, locids );
   }

   @Override
   public ReportResult doReportCombined( ReportRequest request, int[] locids ) throws
               Exception
   {
      int maxDays=super.getService().getConfiguration().getMaxExportDays();
      TimeUtils.DateBoundaryTrim time =
      TimeUtils.newDateTrim(request.getFromTime(), request.getToTime(), maxDays );
      String tallyProp = request.getParameter( "tallyproperty", null );
      PropertyToCheck checkedProp = getPropertyToCheck( tallyProp );
      TrafficMonitoringStation stn = request.getSite();
      // Without a site, the bridges receive an empty position list rather than null.
      LoggingPositionList locs = new LoggingPositionList();
      if ( stn != null ) {
         locs = stn.getLoggingPositions();
      }
      _TallyResultBridge result = null;
      // Each case calls a different form of the tally fetch: false for plain volumes, true for
      // trucks, and the property name for one class.
      switch ( checkedProp ) {
         case volumes:
            result = new _VolumeTallyResultBridge( locs, time );
            super.getTalliesFromLocations( request, locids, result, false, true );
            break;
         case trucks:
            result = new _AllTrucksTallyResultBridge( locs, time, request.getVehicleClassifier() );
            super.getTalliesFromLocations( request, locids, result, true, true );
            break;
         case oneclass:
            result = new _OneClassTallyResultBridge( locs, time, tallyProp );
            super.getTalliesFromLocations( request, locids, result, tallyProp, true );
            break;
      }

      return result.getResult();
   }

   /**
    * Matching ignores case, so "NumTrucks" selects trucks; null falls back to volumes and any
    * other string becomes a single-property report.
    */
   private static PropertyToCheck getPropertyToCheck( String tallyProp )
   {
      if ( tallyProp != null ) {
         if ( tallyProp.equalsIgnoreCase( "numvehs" ) )
            return PropertyToCheck.volumes;
         if ( tallyProp.equalsIgnoreCase( "numtrucks" ) )
            return PropertyToCheck.trucks;
         return PropertyToCheck.oneclass;
      } else
         return PropertyToCheck.volumes;
   }
   
   /**
    * The three kinds of tally the report can total, chosen by getPropertyToCheck.
    */
   public enum PropertyToCheck {   volumes,trucks,oneclass                                                                                                                                                                                                 }

   public VolumeDailyReportResult doReportVolumesOnly( long _from,long _to, LoggingPositionList lps ) throws Exception
   {
      int maxDays = super.getService().getConfiguration().getMaxExportDays();
      TimeUtils.DateBoundaryTrim time = TimeUtils.newDateTrim(_from, _to, maxDays);
      _TallyResultBridge bridge=new _VolumeTallyResultBridge( lps, time );
      // Each position is fetched on its own, using the trimmed time.from and time.to rather than
      // any request.
      for ( LoggingPosition locid: lps )  super.getTalliesFromLocation(
                  time.from, time.to, locid.getId(), bridge, false, true );
      return bridge.getResult();
   }
   
   public VolumeDailyReportResult doReportTrucksOnly( long _from, long _to, LoggingPositionList lps, VehicleClassifier vc ) throws Exception
   {
      int maxDays = this.getService().getConfiguration().getMaxExportDays();
      TimeUtils.DateBoundaryTrim time = TimeUtils.newDateTrim(_from, _to, maxDays);
      _TallyResultBridge bridge=new _AllTrucksTallyResultBridge( lps, time, vc );
      // Same loop as the volume helper, but the true flag and the given classifier select the
      // truck counting.
      for ( LoggingPosition locid : lps )  super.getTalliesFromLocation(
                  time.from, time.to, locid.getId(), bridge, true, true );
      return bridge.getResult();
   }
}
