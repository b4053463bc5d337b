/*
 * Holds the fields of one comma-separated record as MTWIMReader fills them, and turns them into a
 * Vehicle. Date and time parts become epoch milliseconds. Wheel weights in pounds become per-side
 * masses, spacings in tenths of a foot become meters, and speed in mph becomes km/h. The
 * 32-character violation string becomes a status bit mask.
 */
package com.caldelin.wim.mettlertoledo;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.GregorianCalendar;

public class MTVehicleRec implements TrafficFileDecoder.VehicleRecordBuilder {
    public int Sequence_No;
    public final int[] Date_MDY = new int[3];
    public final int[] Time_HMSMs = new int[4];
    public int DayOfWeek;
    public String StationID;
    public int Dir_of_Travel;
    public int Lane;
    public int VehClass;
    public int SpeedMPH;
    public double EASL;
    public String Violation;
    public int Gross;
    public int NumOfAxles;

    public long getTime() {
        // Month is stored 1-based and shifted to the 0-based calendar month; the fourth time part
        // is used as milliseconds.
        GregorianCalendar gc = TimeUtils.newCalendar(
                Date_MDY[2],
                Date_MDY[0] - 1,
                Date_MDY[1],
                Time_HMSMs[0],
                Time_HMSMs[1],
                Time_HMSMs[2],
                Time_HMSMs[3]
        );

        return gc.getTimeInMillis();
    }

    public final int[] LeftWgt = new int[20];
    public final int[] RightWgt = new int[20];
    public final int[] AxleWgt = new int[20];
    public final int[] SpacingBehindFt = new int[20];

    @Override
    public Vehicle toVehicle() {
        Vehicle result = new Vehicle(NumOfAxles);
        result.setChannel(Lane);
        result.setId(Sequence_No);
        result.setVehicleClass(VehClass);

        result.setTime(getTime());
        for (int a = 0; a < NumOfAxles; a++) {
            // Pounds divided by 2.205 give kilograms, and dividing by 1000 gives tonnes, so 4410
            // lb becomes 2.0.
            result.getAxle(a).setMass(
                    (LeftWgt[a] / 2.205) / 1000d,
                    (RightWgt[a] / 2.205) / 1000d
            );

            if (a > 0) { // spacing is stored in tenths of a foot
                // Slot a-1 holds the gap in front of axle a, so axle 0 gets none; a value of 125
                // is 12.5 ft, which is 150 in, which is 3.81 m.
                double distMeters = SpacingBehindFt[a - 1] / 10.0 * 12.0
                        * 0.0254;
                result.getAxle(a).setSpacing(distMeters);
            }
        }

        result.setSpeed( USCustomaryUnitFormatter.convertMPHToKPH( SpeedMPH ) );

        // The "Equivalent Axle" figure is in units of Equivalent Single Axle Loads.
        result.setESA(EASL);
        result.setSrcRec( this);

        result.setVendorstatus(MTViolationCode.toCode( Violation));

        return result;
    }


}
