/*
 * Holds one parsed data line: lane name, volume, occupancy, speeds, eight class counts, headway,
 * gap, sensor time and fifteen speed bins. Once the fields and the interval are set, computeTimes
 * derives the period start, its hour start, whether the record opens an hour and which sub-period
 * it falls in. The getters return those cached values.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

/**
 * Source WXSS 125 data type
 */
public class HD125Record {
    public String NAME;
    public int VOLUME;
    public double Occupancy_Pct;    // percentage
    public double Speed_MPH;
    public double Speed_85_MPH;
    public final int[] ClassCount = new int[8];
    public double HEADWAY, GAP;
    public final TimeUtils.DateTimeElements SENSOR_TIME = new TimeUtils.DateTimeElements();
    private long startOfPeriod, startOfPeriodHourMSec;
    private boolean isNewHour;
    private int subPeriod;
    /**
     * Defaults to the hourly interval until setIntervalSec runs; computeTimes reads it, so the
     * interval must be set first.
     */
    private SupportedIntervalEnum Interval_Sec = SupportedIntervalEnum.min60;

    /**
     * @see com.wellalin.traffic.common.TimeUtils.DateTimeElements#reCompute()
     */
    public void computeTimes() {
        SENSOR_TIME.reCompute();

        GregorianCalendar gc = SENSOR_TIME.newCalendar();
        startOfPeriod = gc.getTimeInMillis();
        // startOfPeriod is read before the calendar is passed to resetHour.
        startOfPeriodHourMSec = TimeUtils.resetHour(gc);

        // An hourly interval always opens a new hour; a shorter one only when its period starts
        // exactly on the hour.
        isNewHour = (Interval_Sec == SupportedIntervalEnum.min60)
                || (startOfPeriod == startOfPeriodHourMSec);

        // The cast applies to the rounded millisecond offset before integer division; e.g. a
        // 900-second interval starting at 10:30:00 gives 1,800,000 / 900,000 = sub-period 2.
        subPeriod = (int) Math.rint(startOfPeriod - startOfPeriodHourMSec)
                / (1000 * Interval_Sec.seconds);
    }

    public long getStartOfPeriod() {
        return startOfPeriod;
    }

    public boolean isNewHour() {
        return isNewHour;
    }

    public int getSubPeriod() {
        return subPeriod;
    }

    public long getStartHour() {
        return startOfPeriodHourMSec;
    }

    /**
     * The number of minutes in the interval
     */
    public int intervalMin() {
        return Interval_Sec.seconds / 60;
    }

    /**
     * Sets the aggregation interval
     *
     * @param intervalSec
     */
    public void setIntervalSec(int intervalSec) {
        Interval_Sec = SupportedIntervalEnum.get(intervalSec);
    }

    public final int[] Speed_Bins_MPH = new int[15];
    public int Direction_Bin_Correct, Direction_Bin_Wrong;

}
