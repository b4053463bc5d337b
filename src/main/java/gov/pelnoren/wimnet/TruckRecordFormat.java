package gov.pelnoren.wimnet;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * handles the parsing and writing of the Pelnoren truck record format
 * 
 * <pre>
 * EXAMPLE
 * 
 * 0         1         2         3         4         5         6         7         8         9         0         1         2         3         4         5         6         7         8         9         0
 * 12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890
 * 1 09/06/19 00:00:35 00014 18  13.6  45.1  26.9 8h4    5.0  9.2   18.5   9.2  18.0   4.9
 * 1        lane
 * 2          month
 * 3          day
 * 4           year
 * 5             hour
 * 6             minute
 * 7             second
 * 8                 veh #
 * 9                   veh_class
 * 10                   VSC
 * 11               GVW
 * 12                       length
 * 13                         speed
 * 14                                 violation code
 * 15                                 axle 1 right
 * 16                                      axle 1 left
 * 17                                 axle 2 right
 * 18                                      axle 2 left
 * 19                                          spacing
 * </pre>
 *
 * <pre>
 * static width delimited
 * </pre>
 */
public class TruckRecordFormat
    extends VehicleConsumer
{

    /**
     * Output fields are separated by commas, while convert reads fixed column positions.
     */
    private static char DELIM = ',';

    public TruckRecordFormat()
    {
        // The super(1,false) arguments are passed unchanged to VehicleConsumer.
        super(1,false);
    }

    private int getLane(int locid)
    {
        try
        {
            return super.getSite().getPositionById(locid).getLaneAsInt();
        }
        catch(Exception ex)
        {
            // Any failure, including an unknown locid or no site, falls back to lane 1.
            return 1;
        }
    }
    
    /**
     * This static DecimalFormat is shared by every instance; DecimalFormat is not thread-safe.
     */
    private static DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * calculates speed in MPH
     */
    private static String convertSpeeed(double kph)
    {
        // convert KPH to MPH
        final double result = kph / 1.609344;
        return df.format(result);
    }

    /**
     * assumes 1 kg is 2.205 pounds
     * 
     * @param tonnes
     */
    private static int tonnesToPounds(double tonnes)
    {
        // Truncates toward zero, e.g. 1.5 tonnes gives 3307 pounds.
        final double result = 2.205 * tonnes * 1000;
        return (int) result;
    }

    /**
     * convenience: returns kips formatted with one decimal
     * 
     * @param tonnes
     */
    private static String tonnesToKips(double tonnes)
    {
        // Treats one tonne as 2.205 kips, e.g. 10 tonnes gives "22.1".
        final double result = 2.205 * tonnes;
        return df.format(result);
    }

    /**
     * uses FPS 1 foot = 0.3048 meters
     * 
     * @param metres
     */
    private static String metresToFeet(double metres)
    {
        final double result = metres / 0.30479999999999996;
        return df.format(result);
    }

    /**
     * justify within 'size' characters using 'padChar'
     */
    private static void flushRight(int value,int size,char padChar,StringBuffer result)
    {
        flushRight(Integer.toString(value),size,padChar,result);
    }

    /**
     * justify within 'size' characters using 'padChar'
     */
    private static void flushRight(String value,int size,char padChar,StringBuffer result)
    {
        // A value longer than size is appended in full with no padding, widening that field.
        for(int i=0;i<size-value.length();i++)
        {
            result.append(padChar);
        }
        result.append(value);
    }
    
    /**
     * Sequence numbers restart at 1 whenever the day of month changes. Only the day is compared,
     * so the same day in another month continues the count. State is per instance and assumes
     * vehicles arrive in time order.
     */
    private int currentday=0;
    private int currentSeqId;
    
    private int getSequence(int day)
    {
        if(day!=currentday)
        {
            currentSeqId = 1;
            currentday = day;
        }
        else
        {
            currentSeqId += 1;
        }
        
        return currentSeqId;
    }
    
    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception
    {
        println(toString(vehicle));
        return true;
    }
    
    /**
     * This single calendar is reused by every toString call, so one instance must not format from
     * several threads at once.
     */
    private GregorianCalendar gc = TimeUtils.newCalendar();

    public String toString(Vehicle vehicle) throws Exception
    {
        final StringBuffer result = new StringBuffer();

        gc.setTimeInMillis(vehicle.getTime());
        
        // Lane
        result.append(getLane(vehicle.getLocId()));
        result.append(DELIM);
        // Month
        flushRight(gc.get(Calendar.MONTH) + 1,2,' ',result);
        result.append(DELIM);
        // Day
        flushRight(gc.get(Calendar.DAY_OF_MONTH),2,' ',result);
        result.append(DELIM);
        // Year
        flushRight(TimeUtils.thunkY2K(gc.get(Calendar.YEAR)),2,' ',result);
        result.append(DELIM);
        // hour
        flushRight(gc.get(Calendar.HOUR_OF_DAY),2,' ',result);
        result.append(DELIM);
        // minute
        flushRight(gc.get(Calendar.MINUTE),2,' ',result);
        result.append(DELIM);
        // second
        flushRight(gc.get(Calendar.SECOND),2,' ',result);
        result.append(DELIM);

        // vehicle number
        // 5 = width of this field
        
        // sequence (number of the day)
        flushRight(getSequence(gc.get(Calendar.DAY_OF_MONTH)),5,' ',result);
        result.append(DELIM);
        // vehicle class
        // 2 = width of this field
        flushRight(vehicle.getVehicleClass(),2,' ',result);
        result.append(DELIM);
        // GVM
        // using kips
        // 6 = width of this field
        flushRight(tonnesToKips(vehicle.grossMass()),6,' ',result);
        result.append(DELIM);
          
        // Length in ft
        // 6 = width of this field
        flushRight(metresToFeet(vehicle.wheelBase()),6,' ',result);
        result.append(DELIM);
        
        // speed
        // 5 = width of this field
        flushRight(convertSpeeed(vehicle.getSpeed()),5,' ',result);
        result.append(DELIM);
        
        // violation code
        flushRight(0,3,' ',result);
        result.append(DELIM);
        
        // Axle 1
        // 4 = width of this field
        flushRight(tonnesToKips(vehicle.getAxle(0).getRightWheelMass()),4,' ',result);
        result.append(DELIM);
        flushRight(tonnesToKips(vehicle.getAxle(0).getLeftWheelMass()),4,' ',result);
        result.append(DELIM);



        int maxAxles = vehicle.numberOfAxles();
        // At most 9 axles are written; extra axles are dropped.
        if(maxAxles>9) maxAxles=9;
        
        for(int i=1;i<maxAxles;i++)
        {
            flushRight(tonnesToKips(vehicle.getAxle(i).getRightWheelMass()),4,' ',result);
            result.append(DELIM);
            flushRight(tonnesToKips(vehicle.getAxle(i).getLeftWheelMass()),4,' ',result);
            result.append(DELIM);
            flushRight(metresToFeet(vehicle.getAxle(i).getSpacing()),4,' ',result);
            result.append(DELIM);
        }
        
        // fill rest of unused (8 axles + spacing)
        for(int i=maxAxles;i<9;i++)
        {
            result.append("    ");
            result.append(DELIM);
            result.append("    ");
            result.append(DELIM);
            result.append("    ");
            result.append(DELIM);
        }

        return result.toString();
    }

    // 0         1         2         3         4         5         6         7         8         9         0         1         2         3         4         5         6         7         8         9         0
    // 12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890
    // 1 09/06/19 00:00:35 00014 18  13.6  45.1  26.9 8h4    5.0  9.2   18.5   9.2  18.0   4.9
    
    public static void convert(String data,CTTruckRecord result)
        throws Exception
    {
        // The lane is a single character, so lanes 10 and above cannot be read.
        result.lane          = Integer.parseInt(data.substring( 0, 1));
        
        result.month         = Integer.parseInt(data.substring( 2, 4).trim());
        result.day           = Integer.parseInt(data.substring( 5, 7).trim());
        // The year is two digits and is passed through fixY2K to obtain the full year.
        result.year          = TimeUtils.fixY2K(Integer.parseInt(data.substring( 8,10).trim()));
        result.hour          = Integer.parseInt(data.substring(11,13).trim());
        result.minute        = Integer.parseInt(data.substring(14,16).trim());
        result.second        = Integer.parseInt(data.substring(17,19).trim());
        result.vehicleno     = Integer.parseInt(data.substring(20,25).trim());
        
        // VSC
        result.vehclass      = Integer.parseInt(data.substring(26,28).trim());
        
        // GVW
        result.gvm           = Double.parseDouble(data.substring(29,35).trim());
        
        // length (later)
        result.length        = Double.parseDouble(data.substring(36,42).trim());
        result.speed         = Double.parseDouble(data.substring(43,48).trim());
        result.violationcode = Integer.parseInt(data.substring(49,52).trim());
        
        // left/right ("right/left" reallly)
        result.axlemass_right[0] = Double.parseDouble(data.substring(53,57).trim());
        result.axlemass_left[0]  = Double.parseDouble(data.substring(58,62).trim());
        
        // read in the rest -- this entries space is used
        result.numaxles  = 1;
        
        // Each further axle takes a 15-column block; for i=1 that is mass at 63-67, 68-72 and
        // spacing at 73-77. A blank field or the end of the line stops the loop, which sets
        // numaxles to the count of axles read.
        for(int i=1;i<9;i++)
        {
            try
            {
                result.axlemass_right[i] = Double.parseDouble(data.substring(48+i*15,52+i*15).trim());
                result.axlemass_left[i]  = Double.parseDouble(data.substring(53+i*15,57+i*15).trim());
                result.axlespacing[i]    = Double.parseDouble(data.substring(58+i*15,62+i*15).trim());
                
                result.numaxles = i+1;
            }
            catch(NumberFormatException | IndexOutOfBoundsException ex)
            {
                break;
            }
        }
    }
}
