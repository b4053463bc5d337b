/*
 * Collects one hour of IRD tally records, with six slots for the axle, speed, length, gap, headway
 * and sensor-miss types plus one slot per length-speed bin. A record whose slot is already filled
 * marks the hour as complete. add then returns one tally per lane and does not store that record,
 * which can seed the next hour's object through the constructor. forceConvert builds the tallies
 * from whatever has been collected. Each lane's tally time is the header time plus offsetHour
 * hours.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

class IRDHourlyTallyRec {
  private IRDRec[] allRecs = new IRDRec[6];
  private LengthSpeedRec[] lengthSpeeds;
  private IRDTCC540HeaderRec header;
  private int offsetHour;

  public IRDHourlyTallyRec(IRDRec newRec, IRDTCC540HeaderRec header, int offsetHour) {
    super();
    this.header = header;
    this.offsetHour = offsetHour;
    // One slot for each length bin given in the header.
    this.lengthSpeeds = new LengthSpeedRec[header.binsLength];
    if (newRec != null) {
      add(newRec);
    }
  }

  private WimnetTally[] convertToTally() {
    WimnetTally[] result = new WimnetTally[header.LANES];
    for (int la = 0; la < header.LANES; la++) {
      result[la] = new WimnetTally();
      // An offsetHour of 3 adds 10,800,000 ms to the header time.
      result[la].setTime(header.getTime()+(TimeUtils.MSEC_IN_HOUR*offsetHour));
      for (int i = 0; i < allRecs.length; i++) {
        if (allRecs[i] != null) {
          // Each stored record adds its counts for this lane.
          allRecs[i].updateTally(result[la], la);
        }
      }
    }
    return result;
  }

  private WimnetTally[] checkAndAdd(IRDRec newRec, int index) {
    if (allRecs[index] != null) {
      return convertToTally();
    }
    allRecs[index] = newRec;
    return null;
  }

  private WimnetTally[] checkAndAddLengthSpeed(LengthSpeedRec newRec) {
    // Bins are 1-based. Bin 0 or a bin above binsLength throws.
    if (lengthSpeeds[newRec.bin - 1] != null) {
      return convertToTally();
    }
    lengthSpeeds[newRec.bin - 1] = newRec;
    return null;
  }

  /**
   * @return the tallies if this hour is now finished and should be written, null if not.
   */
  public WimnetTally[] add(IRDRec newRec) {
    if (newRec instanceof AxleRec) {
      return checkAndAdd(newRec, 0);
    } else if (newRec instanceof SpeedRec) {
      return checkAndAdd(newRec, 1);
    } else if (newRec instanceof LengthRec) {
      return checkAndAdd(newRec, 2);
    } else if (newRec instanceof GapRec) {
      return checkAndAdd(newRec, 3);
    } else if (newRec instanceof HeadwayRec) {
      return checkAndAdd(newRec, 4);
    } else if (newRec instanceof SensorMissRec) {
      return checkAndAdd(newRec, 5);
    } else if (newRec instanceof LengthSpeedRec) {
      return checkAndAddLengthSpeed((LengthSpeedRec) newRec);
    }
    // Records of any other type are ignored and leave the hour open.
    return null;
  }

  /**
   * Converts the records collected so far into tallies.
   */
  public WimnetTally[] forceConvert() {
    return convertToTally();
  }

}
