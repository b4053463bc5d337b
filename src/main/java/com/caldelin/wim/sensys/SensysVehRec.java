/*
 * Holds one Sensys per-vehicle record and converts it into a VehicleSummary carrying only time,
 * speed and length; laneID and gapM stay on this record. getTime derives milliseconds from the
 * date-time elements, which parseRMSVehicle fills and recomputes before use.
 */
package com.caldelin.wim.sensys;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

public class SensysVehRec implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject {

    public final TimeUtils.DateTimeElements ymd_hms = new TimeUtils.DateTimeElements();
    
    @Override public long getTime() { return ymd_hms.getTimeInMillis(); }
    
    public String laneID;
    public double speedKph;
    public double lengthM;
    public double gapM;
    
    @Override
    public Vehicle toVehicle() {
        VehicleSummary result = new VehicleSummary();
        result.setTime(getTime());
        result.setSpeed(speedKph);
        result.setLength(lengthM);
        return result;
    }
    
    @Override
    public String toString() { return getTime() + ":" + speedKph; }
}
