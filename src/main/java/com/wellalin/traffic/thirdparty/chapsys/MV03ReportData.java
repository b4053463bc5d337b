package com.wellalin.traffic.thirdparty.chapsys;

import com.wellalin.traffic.common.TimeUtils;

/**
 * One decoded report: the header cells plus a day-by-hour volume grid.
 */
public class MV03ReportData
{
 public final MV03Header header;
 public final HourlyVol volumes[][];
 
 public MV03ReportData()
 {
   header = new MV03Header();
   volumes = new HourlyVol[31][24];// NB "24" is hours in a day, "31" is max days in a month (so for Excel forgiveness).
   // Every cell is preallocated, so decoding can assign counts without null checks.
   for (int day=0; day<31; day++)
     for (int hour=0; hour<24; hour++)
     {
       volumes[day][hour] = new HourlyVol();
     }
 }

 // Vehicle counts for one hour: total and per direction
 public class HourlyVol
 {
   public int total;
   public int pos;
   public int neg;
 }
 
 public class MV03Header
 {
   public String title1;
   public String title2;
   public String Site_Names;
   public String County;
   public String Funct_Class;
   public String Location;
   public String FG_Seasonal;
   public String FG_Daily;
   public String FG_Axle;
   public String FG_Growth;
   public long created;
   
   /**
    * Needs title2 to hold " for ", then a month name, a space and a year. The search is
    * case-insensitive. "Hourly Volumes for June 2012" gives {2012, convertMonth("June")}; a
    * non-numeric year throws NumberFormatException.
    */
   public int[] getYearMonth()
   {
      int posFor = title2.toLowerCase().indexOf(" for ");
      final String yearMonth = title2.substring(posFor+5);// Expected: June 2012
      int posSplit = yearMonth.indexOf(' ');// Doh, need unbound here; it may be "March 2008" or "December 2007"
      int[] result = new int[2];
      result[0] = Integer.parseInt(yearMonth.substring(posSplit+1));
      result[1] = TimeUtils.convertMonth(yearMonth.substring(0,posSplit));
      return result;
   }

   /**
    * Time in millis of day 1 of the parsed month.
    */
   public long getDate()
   {
    int[] yearMonth = getYearMonth();
    return TimeUtils.newCalendar(yearMonth[0],yearMonth[1],1).getTimeInMillis();
   }
 }
}
