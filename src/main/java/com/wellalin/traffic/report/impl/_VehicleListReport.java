/*
 * Lists the vehicles of one hour summary, starting at the request's from time, for one position or
 * several. Each query is capped at maxnumber (default 250). The combined form concatenates the
 * lists of each location in the order of locids. The request's to time is not used.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.VehicleListResult;

public class _VehicleListReport extends Report
{
   @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = new ReportInfo( "indvehlist", "1",
               false, true, false, true,
               true, false, false, false, 
               84,    86 );
      return result;
   }

   @Override
   public ReportResult doReportSingle( ReportRequest request, int locid ) throws Exception
   {
      int maxnumber = 250;

      try {
         // Any exception from assertInt, such as an absent parameter, keeps the default of 250.
         maxnumber = request.assertInt( "maxnumber" );
      } catch ( Exception e ) {
         /* optional - use default */
      }
      VehicleList list = getService().getPs().getPsVehicle().
                  vehiclesInHourSummary( locid, request.getFromTime(), maxnumber );
      VehicleListResult result = new VehicleListResult();
      result.setData( list );

      return result;
   }

   @Override
   public ReportResult doReportCombined( ReportRequest request,
            int[] locids ) throws Exception
   {
      int maxnumber = 250;

      try {
         // Same optional cap as for a single location, falling back to 250.
         maxnumber = request.assertInt( "maxnumber" );
      } catch ( Exception e ) {
         /* optional - use default */
      }
      VehicleList list = new VehicleList();

      // maxnumber is passed to each location's query separately, not applied to the combined list.
      for ( int i = 0; i < locids.length; i++ ) {
         list.add( getService().getPs().getPsVehicle().
                     vehiclesInHourSummary( locids[ i ], request.getFromTime(), maxnumber ) );
      }
      VehicleListResult result = new VehicleListResult();
      result.setData( list );

      return result;
   }
}
