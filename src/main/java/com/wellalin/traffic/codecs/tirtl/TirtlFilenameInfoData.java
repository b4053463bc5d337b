/*
 * Holds the parts parsed from a file name, filled by the TirtlFilename parsers with a zero-based
 * month; period defaults to m. toDate turns year, month and day into epoch milliseconds through
 * createYMD.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.TimeUtils;

public abstract class TirtlFilenameInfoData {
  public String stationID;
  public String dataset;
  public String dataType;
  public final TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
  
  public long toDate() {
    return TimeUtils.DateTimeElements.createYMD(dateTime.year, dateTime.month, dateTime.day).getTimeInMillis();
  }
  
  public int timeZone;

  protected TirtlFilenameTimePeriod period = TirtlFilenameTimePeriod.m;

  private int increment;

  public String ext;



  public void setIncrement(TirtlFilenameTimePeriod period, int value) {
    this.period = period;
    this.increment = value;
  }

  /**
   * E.g. increment 15 with period m gives "15m".
   */
  public String getIncrementAsString() {
    return this.increment + period.name();
  }

  protected TirtlFilenameInfoData() {}

  protected TirtlFilenameInfoData(String stID) {
    this.stationID = stID;
  }
}
