/*
 * Parses and builds the two name forms of a Peek bin file. One is the raw "station
 * MMDDHHMM?batch.ext" form, which has no year. The other is the normalized
 * "station_startMillis_lastMillis_batch.bin" form. Instances are ordered by station and then start
 * time.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.TimeUtils;

public class PeekBinFilename implements Comparable<PeekBinFilename>
{
  private PeekBinFilename(String name)
  {
    originalFilename = name;
  }

  public static PeekBinFilename fromSpacedName(String name, int year)
  {
    PeekBinFilename result = new PeekBinFilename(name);
    // Example: "ABC 03151430x7.bin" with year 2020 gives station "ABC", month index 2, day 15,
    // 14:30 and batch 7. A name with no space makes substring throw.
    int pos1 = name.indexOf(' ');
    result.stationID = name.substring(0, pos1);
    ++pos1;
    result.datetime.year = year;
    result.datetime.month = Integer.parseInt(name.substring(pos1, pos1 + 2)) - 1;
    pos1 += 2;
    result.datetime.day = Integer.parseInt(name.substring(pos1, pos1 + 2));
    pos1 += 2;
    result.datetime.hour = Integer.parseInt(name.substring(pos1, pos1 + 2));
    pos1 += 2;
    result.datetime.minute = Integer.parseInt(name.substring(pos1, pos1 + 2));
    result.datetime.reCompute();
    // Skips the two minute digits and one separator character before the batch number.
    pos1 += 3;
    int pos2 = name.indexOf('.');
    result.batchNumber = Long.parseLong(name.substring(pos1, pos2));
    return result;
  }

  public static PeekBinFilename fromNormalizedFilename(String nfn)
  {
    PeekBinFilename result = new PeekBinFilename(nfn);
    // The first underscore ends the station id, so a station id that contains '_' would not parse
    // back correctly.
    int pos1 = nfn.indexOf('_');
    int pos2 = nfn.indexOf('_', pos1 + 1);
    int pos3 = nfn.indexOf('_', pos2 + 1);
    int pos4 = nfn.indexOf('.', pos3 + 1);
    result.stationID = nfn.substring(0, pos1);
    result.datetime.setYMDH(TimeUtils.newCalendar(Long.parseLong(nfn.substring(pos1 + 1, pos2))));
    result.lastTime = Long.parseLong(nfn.substring(pos2 + 1, pos3));
    result.batchNumber = Long.parseLong(nfn.substring(pos3 + 1, pos4));
    return result;
  }

  @Override
  public int compareTo(PeekBinFilename o)
  {
    // The batch number is not compared, so two files with the same station and time compare as
    // equal.
    int result = stationID.compareTo(o.stationID);
    if (result == 0)
    {
      return datetime.compareTo(o.datetime);
    }
    return result;
  }

  public String toNormalizedFilename()
  {
    return stationID + "_" + datetime.getTimeInMillis() + "_" + lastTime + "_" + batchNumber + ".bin";
  }

  public final TimeUtils.DateTimeElements datetime = new TimeUtils.DateTimeElements();
  public final String originalFilename;
  public String stationID;
  public long batchNumber;
  public long lastTime;

}
