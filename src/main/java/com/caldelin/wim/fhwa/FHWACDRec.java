/*
 * Holds one hourly speed-count record with card letter D, backed by a speed tally built in the
 * no-argument constructor. Bins are numbered from 1 in the getters and setters and shifted to the
 * tally's 0-based index. fromTally copies location, lane and time from a WimnetTally and re-adds
 * each source bin's count at that bin's start speed. The vehicle count is a separate field and is
 * not derived from the bins.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;

public class FHWACDRec extends FHWACardRecord {
    @Override
    public char getCard() {
        return 'D';
    }
    private HourlyTallyRecord.HourlySpeedTallyRecord speed = null;
    public FHWACDRec() {
        super();
        try {
            // 32.18688 and 8.04672 are exactly 20 and 5 miles expressed in kilometres.
            speed = new HourlyTallyRecord.HourlySpeedTallyRecord(14, 32.18688, 8.04672);
        } catch (Exception rx) {
        }
    }
    public int getSumBins() {
        return speed.getTotalCounts();
    }


    public FHWACDRec(int locid) {
        this();
        super.setLocId(locid);
    }
    private int vehCount;
    public int getVehCount() {
        return vehCount;
    }
    public void setVehCount(int value) {
        this.vehCount = value;
    }

    public int numberOfBins() {
        return 15;
    }
    // bins indexed from 1 in the FHWA format
    public int getBinCount(int i) {
        return speed.getCount(i-1);
    }
    public void setSpeedCount(int binCD5or15, int i) {
        try {
            speed.setCount(binCD5or15 - 1, i);
        } catch (Exception ex) {

        }

    }

    public void fromTally(WimnetTally tally) throws Exception {
        this.setLocId(tally.getLocId());
        this.setLane(tally.getLane());
        this.setTime(tally.getTime());
        HourlyTallyRecord.HourlySpeedTallyRecord speeds = tally.getSpeeds();
        // assume fhwa bin start/size are the same
        // very approximate conversion
        for (int speedBin = 0; speedBin < speeds.numberOfBins(); speedBin++){
            speed.addCounts(speeds.getSpeedBinStart(speedBin),
                    speeds.getCount(speedBin));
        }
    }
}
