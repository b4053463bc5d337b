/*
 * Holds one station's attributes plus its failure dates and failure text. toString writes it as a
 * pipe-delimited line and fromString reads that line back. Failures live in two parallel lists,
 * read by position, and a map, read by date. addErrorDate is the only method that fills all three.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CalendarEventsResultRecord
{


  public String clientId;
  public int siteId;
  public String siteRegion;
  public int moniType;
  public String siteRoute;
  public String siteRoad;
  public int siteRFC;
  public String siteDescription;
  public int siteNumberOfLanes;

  public CalendarEventsResultRecord()
  {
  }

  /**
   * failureDates and failureInfo share an index. With a duplicate date, both lists keep two
   * entries, while lookup keeps only the later info.
   */
  private List<Long>failureDates=new ArrayList<Long>();
  private List<String> failureInfo=new ArrayList<String>();
  private Map<Long, String> lookup=new HashMap<Long, String>();

  public CalendarEventsResultRecord(TrafficMonitoringStation site)
  {
    clientId=site.getClientID();
    siteId=site.getId();
    siteRegion=site.getCity();
    moniType=site.getMethodOfTrafficVolumeCounting();
    siteRoute=site.getPostedRouteNumber();
    siteRoad=site.getRoad();
    siteRFC=site.getRoadClassAsInt(0);
    siteDescription=site.getDescription();
    siteNumberOfLanes=site.size();
  }


  /**
   * failureDay is a position in the order of addErrorDate calls, not a date. An out-of-range value
   * throws IndexOutOfBoundsException.
   */
  public long getErrorDate(int failureDay)
  {
      return failureDates.get(failureDay);
  }

  public String errors(int failureDay)
  {
      return failureInfo.get(failureDay);
  }

  public String errors(long date)
  {
      // Returns null for a date that was never added.
      return lookup.get(date);
  }

  public void addErrorDate(long date, String info)
  {
      Long l=date;
      failureDates.add(l);
      failureInfo.add(info);
      lookup.put(l, info);
  }

  public int countErrorDates()
  {
      return failureDates.size();
  }

  @Override
  public String toString()
  {
      // The layout is clientId|siteId|region|moniType|route|road|RFC|description|lanes|count,
      // followed by count pairs of date|info. Two failures therefore give 10 + 4 = 14 fields.
      StringBuilder result=new StringBuilder();
      // clientId is written without encode, so it reads back correctly only if it is non-empty and
      // has no '|'.
      result.append(clientId);
      result.append('|');
      result.append(siteId);
      result.append('|');
      result.append(encode(siteRegion));
      result.append('|');
      result.append(moniType);
      result.append('|');
      result.append(encode(siteRoute));
      result.append('|');
      result.append(encode(siteRoad));
      result.append('|');
      result.append(siteRFC);
      result.append('|');
      result.append(encode(siteDescription));
      result.append('|');
      result.append(siteNumberOfLanes);
      result.append('|');
      result.append(failureDates.size());
      for (int i=0; i<failureDates.size(); i++)
      {
          result.append('|');
          Long d=failureDates.get(i);
          result.append(d);
          result.append('|');
          Object e=failureInfo.get(i);
          result.append(encode(e));
      }
      return result.toString();
  }

  public void fromString(String value)
  {
      // StringTokenizer skips empty tokens between adjacent delimiters. That is why encode writes
      // " " for null or blank text: an empty field would vanish and shift every later field.
      StringTokenizer st=new StringTokenizer(value, "|");
      clientId=st.nextToken();
      siteId=Integer.parseInt(st.nextToken());
      // A field that was null or blank when written comes back as " ", not null.
      siteRegion=(decode(st.nextToken()));
      moniType=Integer.parseInt(st.nextToken());
      siteRoute=decode(st.nextToken());
      siteRoad=decode(st.nextToken());
      siteRFC=Integer.parseInt(st.nextToken());
      siteDescription=decode(st.nextToken());
      siteNumberOfLanes=Integer.parseInt(st.nextToken());
      // A missing token throws NoSuchElementException, and a non-numeric one throws
      // NumberFormatException.
      int countErrors=Integer.parseInt(st.nextToken());
      for(int i=0; i<countErrors; i++)
      {
          long d=Long.parseLong(st.nextToken());
          String e=st.nextToken();
          // Failures are appended, so parsing into a record that already holds failures adds to
          // them.
          addErrorDate(d, decode(e));
      }
  }

  /**
   * Null or blank text becomes a single space. Other text is trimmed and each '|' becomes '*'.
   */
  private String encode(Object value)
  {
      if (value==null)
          return " ";
      String result=value.toString().trim();
      if (result.length()==0)
          return " ";
      return result.replace('|', '*');
  }

  private String decode(String value)
  {
      // Every '*' becomes '|', including a '*' that was in the text before encoding.
      return value.replace('*', '|');
  }

}
