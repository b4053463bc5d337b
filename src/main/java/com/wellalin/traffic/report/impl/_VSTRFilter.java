/*
 * Vehicle filter that totals, for each day and hour, the steer mass and the number of vehicles
 * seen, and can also total one named tally property. getResult turns the first two into an hourly
 * average steer mass. Both doFilter methods accept every input.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HourlyTallyResult;

class _VSTRFilter extends VehicleFilter
{
   public HourlyTallyResult countOfSteers;
   public HourlyTallyResult sumOfSteers = new HourlyTallyResult();
   public HourlyTallyResult tallies;
   private String tallyProperty;

   public _VSTRFilter( long from, long to, String tallyProperty ) throws Exception
   {
      sumOfSteers.set( from, to );
      countOfSteers = new HourlyTallyResult();
      countOfSteers.set( from, to );
      this.tallyProperty = tallyProperty;

      // The tallies grid exists only when a property name was given.
      if ( tallyProperty != null ) {
         tallies = new HourlyTallyResult();
         tallies.set( from, to );
      }
   }

   @Override
   public boolean doFilter( Vehicle veh )
   {
      // Steer mass is scaled by 1000 and truncated to an int, so 5.4321 adds 5432 and anything
      // below a thousandth is lost.
      sumOfSteers.add( veh.getTime(), ( int ) ( veh.getSteerMass() * 1000 ) );
      countOfSteers.add( veh.getTime(), 1.0 );
      return true;
   }

   @Override
   public boolean doFilter( WimnetTally tally )
   {
      // The 0 passed to getProperty is the default used when a tally lacks the property.
      tallies.add( tally.getTime(), tally.getProperty( tallyProperty, 0 ) );
      return true;
   }

   public HourlyTallyResult getResult() throws Exception
   {
      HourlyTallyResult result = new HourlyTallyResult();
      // The result spans the same range as sumOfSteers, so day indexes d match in both grids.
      result.set( sumOfSteers.getFromTime(), sumOfSteers.getToTime() );
      for ( int d = 0; d < sumOfSteers.getDays(); d++ ) {
         for ( int h = 0; h < 24; h++ ) {
            double sum = sumOfSteers.get( d, h ).getNumber();
            double count = countOfSteers.get( d, h ).getNumber();

            // Hours with no vehicles get no entry, which also avoids dividing by zero; for
            // example, a sum of 10865 over 2 vehicles stores round(5432.5) = 5433.
            if ( count > 0 ) {
               result.add( d, h, ( int ) Math.round( sum / count ) );
            }
         }
      }
      return result;
   }
}
