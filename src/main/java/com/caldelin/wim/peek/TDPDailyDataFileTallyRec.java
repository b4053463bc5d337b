/*
 * Holds one interval of tallies from a Peek daily data file: per-lane volumes, plus class and
 * speed counts sized from the header's first study. setTime derives the record's timing from the
 * header's start date-time and interval length. Construct a record only after the header's lane
 * count and studies are set.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.TimeUtils;

// one interval's tally record from a Peek daily data file
public class TDPDailyDataFileTallyRec {
    public int partA;
    public int partB;
    public int partC_PossiblyDir;
    public int[] vols;
    public int[] classes;
    public int[] speeds;
    public int hourStarting;
    public long startOfDay;

    public TDPDailyDataFileTallyRec(TDPDailyDataFileHeader header) {
        vols = new int[header.getNumberOfLanes()];
        classes = new int[header.getFirstStudy().numberOfClasses()];
        speeds = new int[header.getFirstStudy().numberOfSpeeds()];
    }

    private int intervalInHour = 0;
    private long startTimeMSec, endTimeMSec, startOfHour;

    /**
     * The end time is startOfDay plus endhour and endminute, and the start is one interval
     * earlier; an interval ending on the hour belongs to the previous hour. Example, 15-minute
     * intervals ending at endhour 9, endminute 0: hourStarting is 8, start minute -15 wraps to 45,
     * and 45/60 * 4 gives intervalInHour 3. Endminute 30 gives 1.
     */
    public void setTime(TDPDailyDataFileHeader header, int numberOfDays, int endhour, int endminute) {
        this.startOfDay = header.getStartDateTime() + (numberOfDays * TimeUtils.MSEC_IN_DAY);
        this.endTimeMSec = this.startOfDay + (endhour * TimeUtils.MSEC_IN_HOUR) + (endminute * 60000l);
        this.startTimeMSec = this.endTimeMSec - (header.mainIntervalMinutes * 60000l);
        if (endminute == 0) this.hourStarting = endhour - 1;
        else this.hourStarting = endhour;
        this.startOfHour = startOfDay + (hourStarting * TimeUtils.MSEC_IN_HOUR);
        if (header.mainIntervalMinutes == 60) intervalInHour = 0;
        else {
            int startminute = endminute - header.mainIntervalMinutes;
            if (startminute < 0) startminute += 60;
            double fraction = startminute / 60.0;
            intervalInHour = (int) (fraction * header.getIntervalsPerHour());
        }
    }

    public int totalVolume() {
        int result = 0;
        for (int i = 0; i < vols.length; i++) result += vols[i];
        return result;
    }

    public int volumeFromClasses() {
        int result = 0;
        for (int i = 0; i < classes.length; i++) result += classes[i];
        return result;
    }

    public long getStartTime() {
        return this.startTimeMSec;
    }

    public long getEndTime() {
        return this.endTimeMSec;
    }

    public long startOfHour() {
        return this.startOfHour;
    }

    public int getIntervalInHour() {
        return this.intervalInHour;
    }
}
