package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.HourOfDayFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.util.TurningMovementReportResult;

/**
 * TurningMovementReportFilter summarizes a transaction file of tally records into a TurningMovementReportResult.
 */
class TurningMovementReportFilter extends HourOfDayFilter  
{
    private VehicleClassifier classifier;
    
    private int numberOfVehicles;
    private int numberOfTrucks;
    private int numberOfBikes;
    private int numberOfPeds;
    private int tallies;

    /**
     * Constructor.
     * 
     * When both fromHour and toHour are 0 or less, all hours are used.
     * 
     * @param vc classifier for trucks, bikes and pedestrians, may be null
     * @param fromHour first hour of day
     * @param toHour last hour of day
     */
    public TurningMovementReportFilter(VehicleClassifier vc, int fromHour, int toHour) {
        super();
        
        classifier = vc; // vc may be null
        
        // A single non-positive bound does not select all hours. For example, from 0 to 5 selects
        // hours 0 through 5.
        if ((fromHour <= 0) && (toHour <= 0)) {
            this.setAllHours(true);
        }
        else {
            if (toHour > fromHour) {
                this.setAllHours(false);
                // Both ends are included, so 7 to 9 turns on hours 7, 8 and 9.
                for (int i = fromHour; i < toHour+1; i++) {
                    this.setHourOfDay(i, true);
                }
            }
            else {
                // If toHour is not greater than fromHour, only fromHour is turned on. setAllHours
                // is not changed here, so the base-class default still applies.
                this.setHourOfDay(fromHour, true);
            }
        }
        
    } // constructor
    
    @Override
    public boolean doFilter(WimnetTally tally) throws Exception 
    {
        // only the hours chosen in the constructor are counted
        if (!super.doFilter(tally))
            return false;
        this.tallies ++;
                  
        // classifier can be null
        this.numberOfVehicles += tally.getVehCount();

        if (classifier != null)
        {
            this.numberOfTrucks += tally.getTruckCount(classifier);
            
            // Index 0 holds the bikes and index 1 holds the pedestrians.
            int[] bikes_and_peds = tally.getBikePedCount(classifier);
            numberOfBikes += bikes_and_peds[0];
            numberOfPeds += bikes_and_peds[1];
        }

        return true;
    }

    /**
     * The first index of setCountValue is the kind of count: 0 for vehicles, 1 for trucks, 2 for
     * bikes, 3 for pedestrians. Truck, bike and pedestrian counts stay 0 when there is no
     * classifier.
     */
    public void setResultData(int fromDir, int toDir, TurningMovementReportResult result) throws Exception 
    {
        result.setCountValue(0, fromDir, toDir, this.numberOfVehicles);
        result.setCountValue(1, fromDir, toDir, this.numberOfTrucks);
        result.setCountValue(2, fromDir, toDir, this.numberOfBikes);
        result.setCountValue(3, fromDir, toDir, this.numberOfPeds);
        result.setTallies(this.tallies);
    }

} // TurningMovementReportFilter
