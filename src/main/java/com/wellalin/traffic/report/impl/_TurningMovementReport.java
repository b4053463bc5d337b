/*
 * Builds a turning-movement report for a station. It first looks up the station's vehicle
 * classifier. Then, for each requested logging position, it streams that position's tallies for
 * the requested time range through a new TurningMovementReportFilter limited to an hour window.
 * Each filter then writes its counts into one shared result, keyed by the position's from and to
 * directions. If the classifier lookup throws, every filter is built with a null classifier.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.TurningMovementReportResult;

public class _TurningMovementReport extends Report
{
   @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = new ReportInfo( "turningmovement", "2", ReportInfo.ReportParam.createArray( "fromhour", "tohour" ) 
                  , false, false, true, false, true, true, true, true, false, false, false, true
                  , true,   1031,  1032 );
      return result;
   }

   @Override
   public ReportResult doReportSingle( ReportRequest request, int locid ) throws Exception
   {
      // The locid argument is not used: a single-location request is widened to every monitored
      // position of the request's site.
      return doReportCombined( request, request.getSite().getMonitoredPositions().
                  toArray() );
   }

   @Override
   public ReportResult doReportCombined( ReportRequest request, int[] locids ) throws
               Exception
   {
      // A request without fromhour or tohour passes -1 for that bound into getResult.
      return getResult( request.getFromTime(), request.getToTime(),
             request.getSite(), locids,
      request.getParameter( "fromhour", -1 ),
      request.getParameter( "tohour", -1 ) );
   }

   public TurningMovementReportResult getResult( long fromTime, long toTime,
            TrafficMonitoringStation station, int[] locids,
                  int hourFrom, int hourTo )
      throws Exception
   {
      VehicleClassifier vc = null;

      // Any exception from the classifier lookup is swallowed, so vc stays null and the filters
      // below receive null.
      try {
         vc = super.getService().getUDVCQuery().getClassifier( station.getVehicleClassifier() );
      } catch ( Exception e ) {
         //no such classifier
      }
      TurningMovementReportResult result = new TurningMovementReportResult();

      for ( int i = 0; i < locids.length; i++ ) {
         LoggingPosition lp = station.getPositionById( locids[ i ] );
         assertDirectionsExist( lp );
      }
      for ( int i = 0; i < locids.length; i++ ) {
         LoggingPosition lp = station.getPositionById( locids[ i ] );
         assertDirectionsExist( lp );

         // getDirection(false) is used as the from direction and getDirection(true) as the to
         // direction when the result is filled.
         int fromDir = lp.getDirection( false );
         int toDir = lp.getDirection( true );

         // Each position gets its own filter, so its counts stay separate until they are merged
         // into the shared result.
         TurningMovementReportFilter _filter = new TurningMovementReportFilter( vc, hourFrom, hourTo );
         PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer( locids[ i ], null );
         export.getTallies( fromTime, toTime, true, null, true, _filter );

         // This runs only after getTallies has returned, so the filter has seen the whole range
         // for this position before adding to the result.
         _filter.setResultData( fromDir, toDir, result );
      }
      return result;
   }

   private void assertDirectionsExist( LoggingPosition lp ) throws Exception
   {
      // directions are not validated
   }
}
