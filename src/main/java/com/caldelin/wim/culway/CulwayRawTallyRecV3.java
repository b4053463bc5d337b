package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>Description: Used for importing Culway V3 tally format</p>
 *
 */
public class CulwayRawTallyRecV3 extends CulwayRawTallyRec
{

    /**
     * Constructor for CulwayRawTallyRecV3
     *
     * @param string vehicle tally
     * @param totalVehicles number of logged and faulted
     * @param totalLogged number of logged vehicles; subtracted from
     * totalVehicles to give the car tally
     * @throws BadTallyRecordException
     */
    public CulwayRawTallyRecV3(String string,
                               int totalVehicles,
                               int totalLogged) throws BadTallyRecordException
    {
	// The superclass constructor calls the overridden setTallyLine, so the V3 parse runs before
	// the car tally and logged count are set here.
	super(string);
	// The car tally is the total minus the logged vehicles, e.g. 120 total with 95 logged gives
	// 25.
	super.setCarTally(totalVehicles - totalLogged);
	super.setLoggedVehCount(totalLogged);
    }


    /**
     *
     * @param aStr String the tally line
     * @throws BadTallyRecordException
     *
     * Note we do not store the extended sensor properties.
     *
     */
    public void setTallyLine(String aStr) throws BadTallyRecordException
    {
        this.str = aStr;
        try
        {
            if (aStr.length() < 14)
                throw new BadTallyRecordException(aStr);
            // V3 lines carry a two-digit year at positions 1-2, month at 3-4, day at 5-6 and the
            // hour at 8-9, after a separator at 7.
            int Year = TimeUtils.fixY2K(Integer.parseInt(aStr.substring(1, 3)));
            int Month = Integer.parseInt(aStr.substring(3, 5));
            int Day = Integer.parseInt(aStr.substring(5, 7));
            int Hour = Integer.parseInt(aStr.substring(8, 10));
            GregorianCalendar gc = TimeUtils.newCalendar(Year, (Month - 1),
                Day, Hour, 0, 0, 0);
            // As in the base format, the stated hour closes the interval, so the record is stored
            // under the previous hour.
            gc.add(Calendar.HOUR_OF_DAY, -1); // zero hour is in fact the previous hour
            super.setTime(gc.getTimeInMillis());
        }
        catch (Exception ex)
        {
            if (ex instanceof BadTallyRecordException)
                throw (BadTallyRecordException) ex;
            throw new BadTallyRecordException(this.str);

        }
        try
        {
	    String qz = null;


            // only checks that the sensor fields are present
            for (int a = 0; a < 3; a++)
            {
                // Sensor fields are 6 characters wide on a 7-character stride from offset 13; a
                // line too short for the third field raises hasError and sets the tally error
                // property.
                qz = aStr.substring(13 + (a * 7), 13 + (a * 7) + 6);
            }
        }
        catch (Exception ex)
        {
            hasError = true;
            this.setProperty(CulwayRawTallyRec.PROP_TALLY, 1);
        }
    }

}
