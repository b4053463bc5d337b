package com.caldelin.wim.viper;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;

/**
 * Viper file has a standard format. This class provides functions to provide new instances as well as enforcing a strong standard.
 */
public class ViperFileName {
  /** File name extension */
  public final ExtType EXT;
  /** unique identifier of station */
  public final String stationID;
  /** [0]=sortof year, [1]=sortof month number, [2]=sortof day number, [3]=sortof day hour */
  private final int[] YMDH = new int[4];

  private ViperFileName(String sid, int y, int m, int d, ExtType ext) {
    this.stationID = sid;
    this.YMDH[0] = y;
    this.YMDH[1] = m;
    this.YMDH[2] = d;
    this.EXT = ext;
  }

  /**
   * Parses a file name. The station ID is taken from the name of the file's parent directory
   */
  public ViperFileName(File f) {
    this.stationID = f.getParentFile().getName();
    // 0x2E is '.'. The name is split at the first dot and the rest must exactly match an ExtType
    // name in lower case, otherwise valueOf throws.
    final int pos = f.getName().indexOf(0x2E);
    final String name = f.getName().toLowerCase().substring(0, pos);
    this.EXT = ExtType.valueOf(f.getName().toLowerCase().substring(pos + 1));
    // vbv2u/vbv2c names carry YYYYMMDD with no hour, so the hour stays 0. Other types carry
    // YYMMDDHH.
    if (isDayFile()) {
      this.YMDH[0] = Integer.parseInt(name.substring(0, 4));
      this.YMDH[1] = Integer.parseInt(name.substring(4, 6));
      this.YMDH[2] = Integer.parseInt(name.substring(6, 8));
    }
    else {
      this.YMDH[0] = Integer.parseInt(name.substring(0, 2));
      this.YMDH[1] = Integer.parseInt(name.substring(2, 4));
      this.YMDH[2] = Integer.parseInt(name.substring(4, 6));
      this.YMDH[3] = Integer.parseInt(name.substring(6, 8));
    }


  }

  /**
   * @return The millisecond time from epoch in NORMAL earth time
   */
  public long getTimeInMillis() {
    // The month is stored from 1 to 12 and passed as 0 to 11; for example 07 becomes 6.
    return TimeUtils.newCalendar(TimeUtils.fixY2K(this.YMDH[0]), this.YMDH[1] - 1, this.YMDH[2], this.YMDH[3], 0, 0, 0).getTimeInMillis();
  }

  /**
   * @return Format of year: YYMMDDHH.ext, or YYYYMMDD.ext for vbv2u/vbv2c
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    final int parts = isDayFile() ? 3 : 4;
    for (int i = 0; i < parts; i++) {
      // Each part is zero-padded to two digits, so a four-digit year is written in full. An hour
      // of 5 gives "05".
      if (this.YMDH[i] < 10) {
        result.append(0);
      }
      result.append(this.YMDH[i]);
    }
    result.append("." + this.EXT);
    return result.toString();
  }


  /**
   * @return All file names for that day.
   */
  public String[] getAllFilesNamesInDay() {
    // A vbv2u/vbv2c file holds the whole day on its own.
    if (isDayFile()) {
      return new String[] { toString() };
    }
    final String[] result = new String[24];
    // This is a separate copy, so setting the hour while looping leaves this instance's hour
    // unchanged.
    final ViperFileName vfn = new ViperFileName(this.stationID, this.YMDH[0], this.YMDH[1], this.YMDH[2], this.EXT);
    for (int h = 0; h < 24; h++) {
      vfn.YMDH[3] = h;
      result[h] = vfn.toString();
    }
    return result;
  }

  /**
   * @return true for vbv2u/vbv2c, whose one file holds the whole day and is named YYYYMMDD
   */
  private boolean isDayFile() {
    return (this.EXT == ExtType.vbv2u) || (this.EXT == ExtType.vbv2c);
  }

  /**
   * Supported file name extensions
   */
  public enum ExtType {
    zip, vbv, vbv2u, vbv2c
  }

}
