/*
 * Holds one vehicle row, filled by the spreadsheet or fixed-width decoder, and turns it into a
 * VehicleSummary with the lane as channel, the row number as id, time, speed and length.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class M500ExcelVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder {
        
        public int _laneID;
        public int No_Stat;
        public final TimeUtils.DateTimeElements Date_Time=new TimeUtils.DateTimeElements();
        public int Speed_Kph;
        public double Length_M;
        public char Direction;
        public int Category;
        public int Class;
        public int Total;
        public int Radar_Lan;

        @Override
        public Vehicle toVehicle() throws Exception {
                VehicleSummary result=new VehicleSummary();
                result.setChannel(this._laneID);
                result.setId(this.No_Stat);
                // Date_Time must have been recomputed after its fields were set, as both decoders
                // do.
                result.setTime(this.Date_Time.getTimeInMillis());
                result.setSpeed(this.Speed_Kph);
                result.setLength(this.Length_M);
                // A Category of 0 or below leaves the vehicle without a class.
                if(this.Category>0) {
                        result.setVehicleClass(this.Category);
                }
                return result;
        }
}
