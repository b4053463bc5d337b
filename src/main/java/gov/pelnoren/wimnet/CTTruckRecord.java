/*
 * Holds one parsed truck record in the units of the text format and turns it into a metric Vehicle
 * through fixed scale factors. The fields are package-private, so a parser in the same package
 * fills them before toVehicle is called. Each axle array has nine slots, and only the first
 * numaxles entries are read.
 */
package gov.pelnoren.wimnet;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

public class CTTruckRecord 
{
    int                             lane;
    int                             month;
    int                             day;
    int                             year;
    int                             hour;
    int                             minute;
    int                             second;
    int                             vehicleno;
    int                             vehclass;
    int                             violationcode;
    double                          gvm;
    double                          length;
    double                          speed;
    double[]                        axlemass_left  = new double[9];
    double[]                        axlemass_right = new double[9];
    double[]                        axlespacing    = new double[9];
    public int                      numaxles;
    
    public Vehicle toVehicle()
    {
        final Vehicle result = new Vehicle(numaxles);
        
        result.setChannel(lane);
        result.setSpeed(speed * 1.609344); // !! convert mph to KPH
        // Calendar months count from zero, so a record month of 9 is passed as 8. The year already
        // passed through fixY2K in convert.
        final long time = TimeUtils.newCalendar(year,month-1,day,hour,minute,second,0).getTimeInMillis();
        result.setTime(time);
        result.setId(vehicleno);
        result.setVehicleClass(vehclass);
        
        // numaxles must not exceed 9, the array length, or this loop throws
        // ArrayIndexOutOfBoundsException. The Vehicle was built with the same count.
        for(int i=0;i<numaxles;i++)
        {
            // Each side's mass is divided by 2.205, so 9.2 in the record becomes about 4.17.
            result.getAxle(i).setMass(axlemass_left[i]/2.205, axlemass_right[i]/2.205); // !! convert pounds to kg
            // A spacing of 18.5 becomes about 5.64 after scaling by 0.3048.
            result.getAxle(i).setSpacing(axlespacing[i]*0.30479999999999996); // !! convert feet to meters (metric)
        }

        return result;
    }
}
