/*
 * Applies a lower speed limit during a morning window and an afternoon window on weekdays, and the
 * default limit otherwise. Window bounds are stored as fractions of a day from
 * TimeUtils.windowsTime, computed from a start time and a duration. getLimit converts the
 * vehicle's timestamp to the same fraction and tests it against the windows. The settings
 * round-trip through TProperties as two start times, two durations in minutes and two limits.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.apputils.TPropertyType;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SchoolZoneSpeedLimit extends SpeedLimiter {
   private static final long serialVersionUID=1L;

   private double morningStartTime;
   private double morningEndTime;
   private double afternoonStartTime;
   private double afternoonEndTime;
   private double restrictedSpeedLimit;

   public SchoolZoneSpeedLimit() {
      // Defaults: a morning window from 8:30 for 60 minutes, an afternoon window from 15:00 for 60
      // minutes, 40 inside the windows and 60 otherwise.
      setData(8,30,60,15,0,60,60.0,40.0);
   }

   public void setData(int morningStartHour,int morningStartMinute,int morningDurationMinutes,
                       int afternoonStartHour,int afternoonStartMinute,int afternoonDurationMinutes,
                       double normalSpeedLimit,double restrictedSpeedLimit) {
      this.morningStartTime = TimeUtils.windowsTime(morningStartHour,morningStartMinute,0,0);
      // The end minute is passed as start minute plus duration without carrying into hours, for
      // example hour 8 and minute 90 for the default morning.
      this.morningEndTime = TimeUtils.windowsTime(morningStartHour,morningStartMinute+morningDurationMinutes,0,0);
      this.afternoonStartTime = TimeUtils.windowsTime(afternoonStartHour,afternoonStartMinute,0,0);
      this.afternoonEndTime = TimeUtils.windowsTime(afternoonStartHour,afternoonStartMinute+afternoonDurationMinutes,0,0);
      this.restrictedSpeedLimit = restrictedSpeedLimit;
      super.setDefaultLimit(normalSpeedLimit);
   }

   public boolean isRestricted(long time) {
      GregorianCalendar gc = TimeUtils.newCalendar(time);
      int dow = gc.get(GregorianCalendar.DAY_OF_WEEK);
      // Saturdays and Sundays are never restricted, whatever the time of day.
      if(dow==Calendar.SUNDAY || dow==Calendar.SATURDAY) {
         return false;
      }
      double timeFraction = TimeUtils.windowsTime(gc.get(GregorianCalendar.HOUR_OF_DAY),gc.get(GregorianCalendar.MINUTE),gc.get(GregorianCalendar.SECOND),gc.get(GregorianCalendar.MILLISECOND));
      // Starts are inclusive and ends exclusive, so with the default morning 8:30:00 is restricted
      // but 9:30:00 is not.
      if(timeFraction>=morningStartTime && timeFraction<morningEndTime) { return true; }
      if(timeFraction>=afternoonStartTime && timeFraction<afternoonEndTime) { return true; }
      return false;
   }

   /**
    * Restricted speed limit is enabled on weekdays only,
    * during school hours only.
    * @param vehicle
    * @return The restricted limit during school hours, otherwise the default limit.
    */

   @Override public double getLimit(Vehicle vehicle) { 
      if(isRestricted(vehicle.getTime())) {
         return restrictedSpeedLimit; 
      }
      return getDefaultLimit(); 
   }

   public int getMorningDurationMinutes() {
      // The day-fraction difference times milliseconds per day, rounded to minutes. For example,
      // 60/1440 of a day gives 3,600,000 ms, which is 60 minutes.
      double durationMs = (morningEndTime-morningStartTime)*TimeUtils.MSEC_IN_DAY;
      return (int)Math.round(durationMs/(60.0 * 1000.0));
   }

   public int getAfternoonDurationMinutes() {
      double durationMs = (afternoonEndTime-afternoonStartTime)*TimeUtils.MSEC_IN_DAY;
      return (int)Math.round(durationMs/(60.0 * 1000.0));
   }

   public String getName(User user) { return "School zone limit"; }

   public String getMorningStartTime() { return TimeUtils.windowsTimeToArray(morningStartTime).toHMS(); }

   public String getAfternoonStartTime() { return TimeUtils.windowsTimeToArray(afternoonStartTime).toHMS(); }

   public double getRestrictedSpeedLimit() { return restrictedSpeedLimit; }

   @Override public TProperties getData() {
      TProperties result = new TProperties();
      TProperty p=null;
      p = new TProperty("morn_start_time","Morning start time",getMorningStartTime());
      p.setUnits(TPropertyType._time);
      result.put(p);
      p = new TProperty("afternoon_start_time","Afternoon start time",getAfternoonStartTime());
      p.setUnits(TPropertyType._time);
      result.put(p);
      p = new TProperty("morn_min","Morning duration",Integer.toString(getMorningDurationMinutes()));
      p.setUnits(TPropertyType.minutes);
      result.put(p);
      p = new TProperty("afternoon_min","Afternoon duration",Integer.toString(getAfternoonDurationMinutes()));
      p.setUnits(TPropertyType.minutes);
      result.put(p);
      p = new TProperty("limit_zone","Speed limit during school",Double.toString(restrictedSpeedLimit));
      p.setUnits(TPropertyType.kph);
      result.put(p);
      p = new TProperty("limit_default","Speed limit other times",Double.toString(super.getDefaultLimit()));
      p.setUnits(TPropertyType.kph);
      result.put(p);
      return result;
   }

   @Override public void setData(TProperties value) throws Exception { 
      // Missing keys fall back to a start of 8:00:00 here, unlike the 8:30 set by the constructor.
      this.morningStartTime = timeStringToTime(value.getProperty("morn_start_time","8:00:00"));
      // Minutes become a day fraction by dividing by 1440, the inverse of
      // getMorningDurationMinutes.
      this.morningEndTime = (this.morningStartTime+(value.getProperty("morn_min",60.0 )/(60.0*24.0)));
      this.afternoonStartTime = timeStringToTime(value.getProperty("afternoon_start_time","15:00:00"));
      this.afternoonEndTime = (this.afternoonStartTime+(value.getProperty("afternoon_min",60.0)/(60.0*24.0)));
      // Missing limits fall back to 40 during school hours and 60 otherwise.
      restrictedSpeedLimit = value.getProperty("limit_zone",40.0);
      super.setDefaultLimit(value.getProperty("limit_default",60.0));
   }

   public void setData(LoggingPosition.SpeedLimitData sld) {
      super.setDefaultLimit(sld.getOverallDefaultLimit()); // Only the default limit is available here; the restricted limit is left unchanged.
   }

   /**
    * Accepts "H:MM", "H:MM:SS" or "H:MM:SS.fff", and any fraction after the dot is dropped. For
    * example, "15:30:05.250" gives hour 15, minute 30, second 5. A string with no colon makes
    * substring throw.
    */
   private double timeStringToTime(String value) {
      int colon1 = value.indexOf(':');
      String hour=value.substring(0,colon1);
      int colon2 = value.indexOf(':',colon1+1);
      String minute=null;
      if(colon2==-1) {
         colon2=value.length();
         minute = value.substring(colon1+1,colon2);
         return TimeUtils.windowsTime(Integer.parseInt(hour),Integer.parseInt(minute),0,0);         
      }
      minute = value.substring(colon1+1,colon2);
      int dot = value.indexOf('.',colon2+1);
      if(dot==-1) { dot=value.length(); }
      String second = value.substring(colon2+1,dot);
      return TimeUtils.windowsTime(Integer.parseInt(hour),Integer.parseInt(minute),Integer.parseInt(second),0);
   }
}
