/*
 * Holds one parsed HDM line in US units and converts it into a VehicleSummary on channel 1. Speed
 * is converted from mph to km/h, length from feet to metres, and road temperature from Fahrenheit
 * to Celsius. getTime exposes DateTime as the record's time.
 */
package com.wellalin.traffic.codecs.mhcorbin;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

public class HDMSequentialDataRec implements TimedObject, TrafficFileDecoder.VehicleRecordBuilder
{
   public long DateTime;
   public int AdviceCode; 
   public int SpeedMph;
   public int LengthFt;
   public int StopTime;
   public int RoadTemperature;
   public int OCCFactor;
   public int Gap;
   public int Headway;
            
    @Override
    public long getTime() 
    {
        return DateTime;
    }
    
    public HDMSequentialDataAdviceCode[] getAdviceCodes()
    {
        return HDMSequentialDataAdviceCode.getCodes(AdviceCode);
    }

    public double SpeedKph()
    {
        return USCustomaryUnitFormatter.convertMPHToKPH (SpeedMph);
    }
    
    public double getLengthM()
    {
        return USCustomaryUnitFormatter.convertFeetToMeters(LengthFt, 0d);
    }

    @Override
    public Vehicle toVehicle() throws Exception 
    {
        VehicleSummary result = new VehicleSummary();
        
        result.setChannel(1);        
        result.setTime(DateTime);
        result.setSpeed(SpeedKph());
        result.setLength(getLengthM());
        
        // The raw advice mask is stored unchanged as the vendor status; getAdviceCodes decodes the
        // same value into its codes.
        result.setVendorstatus(AdviceCode);
        
        // Zero is taken as no reading, so a 0°F road is never recorded. Other values are rounded
        // to the nearest degree: 70°F is 21.11°C, stored as 21.
        if (RoadTemperature != 0)
            result.setTemperatureSurface((int)Math.rint(USCustomaryUnitFormatter.convertFahrenheitToCelsius(RoadTemperature)));
        
        return result;
    }
}
