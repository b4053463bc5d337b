/*
 * Builds a headway report from one location's vehicle stream. Class roles and thresholds for
 * speed, gross mass and minimum recorded length come from the request, parsed in the user's units.
 * An inner filter pairs each vehicle with the one just before it. It records the gap ahead when
 * the leader's class is marked leading, the follower's class is marked trailing, and the follower
 * meets both thresholds. The collected vehicles are then sorted by the chosen key.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HeadwayHistogramReportResult;
import com.ixnovia.math.Histogram;

import java.util.Arrays;

public class _VehicleTailgatingReport extends Report
{
    @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = new ReportInfo( "tailgate", "1",
               false, true, false, false, true, true, false, true, 76, 77 );
      return result;
   }

   @Override
   protected ReportResult doReportSingle( ReportRequest request, int locid ) throws Exception
   {
      UnitFormatter uf = UnitFormatter.create( request.getUser() );
      int classcount = Integer.parseInt( request.assertString( "classcount" ) );
      // Both arrays are sized classcount; unused slots stay 0, and class 0 pairs are rejected in
      // the filter, so the padding never admits a pair.
      int[] vehclass_before = new int[ classcount ];

      int[] vehclass_after = new int[ classcount ];
      double basespeed = uf.parseSpeed(request.assertString( "basespeed" ) );
      double recordedminvehiclelength = uf.parseDistance(request.assertString( "recordedminvehiclelength" ) );
      double basegvm = uf.parseMass(request.assertString( "basegvm" ) );
      String classi;
      int j = 0;

      // Classes are numbered 1 to classcount; "leading" or "both" marks a class allowed in front,
      // and a missing "classN" parameter throws and simply skips that class.
      for ( int i = 1; i < classcount + 1; i++ ) {
         try {
            classi = request.assertString( "class" + i );
            if ( classi.equalsIgnoreCase( "leading" ) || classi.equalsIgnoreCase( "both" ) ) {
               vehclass_before[ j ] = i;
               j++;
            }
         } catch ( Exception e ) {
         }
      }

      j = 0;
      // Same scan again, this time collecting classes marked "trailing" or "both" as allowed
      // followers.
      for ( int i = 1; i < classcount + 1; i++ ) {
         try {
            classi = request.assertString( "class" + i );
            if ( classi.equalsIgnoreCase( "trailing" ) || classi.equalsIgnoreCase( "both" ) ) {
               vehclass_after[ j ] = i;
               j++;
            }
         } catch ( Exception e ) {
         }
      }

      _IndividualVehicleListReportBridge result = new _IndividualVehicleListReportBridge( vehclass_before, vehclass_after,
               basespeed,basegvm, recordedminvehiclelength  );

      // Integer.MAX_VALUE is passed as the vehicle limit, so every vehicle of the location is
      // offered to the filter.
      super.getVehiclesFromLocation( request, locid, result, Integer.MAX_VALUE, true );

      HeadwayHistogramReportResult vRes = result.getResult();
      // A sortby value other than 0, 1 or 2 leaves the vehicles in the order they were collected.
      switch ( request.assertInt( "sortby" ) ) {
         case 0:
            vRes.getVehicles().sortByDate( true );
            break;
         case 1:
            vRes.getVehicles().sortByGrossMass( true );
            break;
         case 2:
            vRes.getVehicles().sortByAxleLength( true, 0 ); //Note, multiplicand set to 0!
            break;
      }

      return vRes;
   }

   private double gapAhead( long vehfront_datetime,
                            double vehfront_speed,
                            long vehrear_datetime )
   {
      // Milliseconds between the two vehicles become seconds, then are multiplied by the leader's
      // speed divided by 3.6, the km/h to m/s factor; 1500 ms at 72 km/h gives 1.5 × 20 = 30.
      return ( vehrear_datetime - vehfront_datetime ) / 1000f * vehfront_speed / 3.6f;
   }

   /**
    * Holds the previous vehicle between calls, so each call compares the current vehicle with the
    * one fed just before it.
    */
   class _IndividualVehicleListReportBridge extends VehicleFilter
   {
      private HeadwayHistogramReportResult result;
      private int[] beforeclass;
      private int[] afterclass;
      private double basespeed;
      private double basegvm;
      private double recordedminvehiclelength;
      private Vehicle firstVehicle = null;
      public _IndividualVehicleListReportBridge( int[] beforeclass,
               int[] afterclass, double basespeed, double basegvm,
               double recordedminvehiclelength )
      {
         this.beforeclass = beforeclass;
         this.afterclass = afterclass;
         this.basegvm = basegvm;
         this.basespeed = basespeed;
         this.recordedminvehiclelength = recordedminvehiclelength;

         result = new HeadwayHistogramReportResult( new Histogram() );
      }

      @Override
      public boolean doFilter( Vehicle vehicle ) throws Exception
      {
         // The minimum recorded length is set on the result on every call, including the first.
         result.setMinVehicleCatch( recordedminvehiclelength );
         //assume for now that vehicles come in LOCATIONS, TIME order
         if ( firstVehicle == null ) {
            // The first vehicle has nothing ahead of it, so it is only stored as the leader for
            // the next one.
            firstVehicle = vehicle;
            return false;
         }

         long first_date = firstVehicle.getTime();
         double first_speed = firstVehicle.getSpeed();
         int first_class = firstVehicle.getVehicleClass();

         long next_date = vehicle.getTime();
         double next_speed = vehicle.getSpeed();
         int next_class = vehicle.getVehicleClass();
         double next_gvm = vehicle.grossMass();

         // binarySearch needs sorted arrays, so both class lists are sorted here before the
         // lookups.
         Arrays.sort( beforeclass );
         Arrays.sort( afterclass );

         if ( ( Arrays.binarySearch( beforeclass, first_class ) >= 0 ) &&
              ( Arrays.binarySearch( afterclass, next_class ) >= 0 ) ) { //accept
            // Class 0 is excluded on both sides, which also stops the zero padding in the class
            // arrays from matching.
            if ( next_class != 0 && first_class != 0 ) {
               // The mass and speed thresholds are checked only on the trailing vehicle.
               if ( next_gvm >= basegvm && next_speed >= basespeed ) {
                  result.addVeh( gapAhead( first_date, first_speed, next_date ), vehicle.getLocId(), vehicle.getId(),
                           next_date, next_speed, next_gvm, next_class, vehicle.getLength() );
               }
            }
         }

         // Every vehicle becomes the leader for the next call, whether or not its pair was
         // recorded.
         firstVehicle = vehicle;
         return false;
      }

      public HeadwayHistogramReportResult getResult()
      {
         return result;
      }
   }
}
