/*
 * Combines several hourly tally files into one array with a slot for each hour from the earliest
 * to the latest record of all sources. Tallies that share an hour are combined with
 * WimnetTally.add. load must run before doProduce or getDay, which read that array. doProduce
 * forwards the filled slots in time order, and getDay returns one day's 24 slots.
 */
package com.wellalin.traffic.dao.db;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.DayTallyFile;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/** This class makes an hour volume file from a number of other hour volume files. */
public class DayTallyFileAdd extends TrafficFileDecoder {

  /**
   * earliest and latest start at opposite extremes so that the first source's times replace them.
   */
  private long earliest;
  private long latest;
  private WimnetTally tallies[];

  public DayTallyFileAdd() {
    earliest = Long.MAX_VALUE;
    latest = Long.MIN_VALUE;
  }

  public void load(String source[]) throws Exception {
    DayTallyFile dtf[] = new DayTallyFile[source.length];
    for (int i=0; i<source.length; i++) {
      dtf[i] = new DayTallyFile(source[i], true);
    }
    load(dtf);
  }

  public void load(DayTallyFile source[]) throws Exception {
    if (source.length==0) throw new Exception(""+source.length);
    for (int i=0; i<source.length; i++) {
      // First pass: only each source's first and last records are read to find the overall span,
      // so this relies on each file being in time order.
      WimnetTally first = (WimnetTally) source[i].read();
      WimnetTally last = (WimnetTally) source[i].lastRec();
      if (first.getTime() < earliest) earliest = first.getTime();
      if (last.getTime() > latest) latest = last.getTime();
    }
    int max_days = 730;
    if (TimeUtils.daysDifference(earliest, latest)> max_days) {
      throw new Exception("Result will be too long. Maximum days = " + max_days);
    }
    // One slot per hour, with both ends included. For example, earliest at 00:00 and latest at
    // 23:00 of the same day gives 23 + 1 = 24 slots.
    int countTallies = (int) ((latest - earliest)/TimeUtils.MSEC_IN_HOUR) + 1;
    tallies = new WimnetTally[countTallies];
    for (int i=0; i<source.length; i++) {
      // Second pass: the source is rewound because the read above moved past its first record.
      source[i].reset();
      while (!source[i].EOF()){
        WimnetTally obj = (WimnetTally) source[i].read();
        int index = getIndex(obj.getTime());
        if (tallies[index]==null) {
          // The first tally for an hour is stored itself and given the value of getLocId(). Later
          // tallies for the same hour are added into it.
          tallies[index] = obj;
          tallies[index].setLocId(getLocId());
        }
        else tallies[index].add(obj);
      }
      source[i].close();
    }
  }

  private int getIndex(long time) {
    // Hour offset from earliest, truncated; a time half an hour after earliest maps to slot 0.
    return (int) ((time - earliest)/TimeUtils.MSEC_IN_HOUR);
  }

  public void doProduce(String address) throws Exception {
    for (int i=0; i<tallies.length; i++)
      if (tallies[i]!=null) forward(tallies[i]);
  }

  /** This extracts a day worth of information from the internal representation
  and returns it as an array. Entries will be "null" where there is no data. */
  public WimnetTally[] getDay(long date) {
    WimnetTally result[] = new WimnetTally[24];
    int startAt = getIndex(date);
    // Indexes past either end of the array throw and are caught, so those entries stay null. A
    // date a full day before earliest gives a start of -24 and an all-null result.
    for (int i=startAt; i<startAt+result.length; i++) {
      try {
        result[i - startAt] = tallies[i];
      }
      catch (Exception e) {}
    }
    return result;
  }

  public long getFirsttime() {
    return earliest;
  }

  public long getLasttime() {
    return latest;
  }
}
