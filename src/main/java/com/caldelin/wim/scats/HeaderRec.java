package com.caldelin.wim.scats;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The header record of a traffic input file.
 *
 */
public class HeaderRec {

    /**
     * The date that the file applies to.
     */
    public Date date;
    /**
     * Selects the interval length; 8 means 5-minute intervals, otherwise 15.
     */
    public int intervalSpecifier;
    /**
     * Low half of the interval byte.
     */
    public int strangeNumber2;
    /**
     * Byte 10 of the header.
     */
    public int strangeNumber3;

    /**
     * Construct a HeaderRec from binary data.
     */
    public HeaderRec(byte[] data) {
        // Year, month and day sit in bytes 4 to 6. The month byte is 1-based and is converted to
        // the 0-based calendar month.
        int year = data[4];
        year = TimeUtils.fixY2K(year);
        GregorianCalendar gc = TimeUtils.newCalendar(year, data[5]-1, data[6]);
        date = gc.getTime();
        // The high half of byte 8 selects the interval length and the low half is kept separately.
        intervalSpecifier = ByteUtils.getHighHalf(data[8]);
        strangeNumber2 = ByteUtils.getLowHalf(data[8]);
        strangeNumber3 = data[10];
    }

    /**
     * Return the number of data intervals per file.
     */
    public int intervalsPerFile() {
        // The day has 1440 minutes, so 5-minute intervals give 288 and 15-minute intervals give
        // 96.
        return 1440 / minutesPerInterval();
    }

    /**
     * Return the number of minutes between each data interval.
     */
    public int minutesPerInterval() {
        if (intervalSpecifier == 8) {
            return 5;
        }
        return 15;
    }

    /**
     * Return the number of intervals per hour.
     */
    public int intervalsPerHour() {
        return 60 / minutesPerInterval();
    }
}
