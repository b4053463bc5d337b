/*
 * Lists the vehicles with the highest wheel loads across the requested positions. It collects them
 * through a VehicleHighestWheelLoads filter limited to maxnumber entries (default 10), optionally
 * restricted to tagged vehicles. A single location is wrapped in a one-element array and takes the
 * same path.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.filters.VehicleHighestWheelLoads;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.VehicleListResult;

public class _VehicleHighestWheelLoadReport extends Report
{
   @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = new ReportInfo( "indvehwheel", "1",
               false, true, false, false,
               true, true, false, false,
               -1, -1 );
      return result;
   }

   @Override
   public ReportResult doReportSingle( ReportRequest request, int locid ) throws Exception
   {
      return doReportCombined( request, new int[]
                  {
                     locid
                  } );
   }

   @Override
   public ReportResult doReportCombined( ReportRequest request,
            int[] locids ) throws Exception
   {
      int maxnumber = 10;

      try {
         // Any exception from assertInt, such as an absent parameter, leaves the default of 10.
         maxnumber = request.assertInt( "maxnumber" );
      } catch ( Exception e ) {
         /* optional - use default */
      }

      boolean useTaggedVehicles = request.getParameter( "usetaggedvehs", false );

      VehicleHighestWheelLoads bridge = new VehicleHighestWheelLoads( maxnumber,
               useTaggedVehicles );
      // The same maxnumber is also given as the limit for the vehicle fetch itself.
      super.getVehiclesFromLocations( request, locids, bridge, maxnumber, true );

      // The list comes from the filter after every location has been fed through it.
      return new VehicleListResult( bridge.getList() );
   }
}
