/*
 * Weekly recurring timeline. Each rule gives a day of week, a start time and an end time, and
 * becomes a period on a 168-hour circle where hour 0 is Sunday 00:00. An instant is reduced
 * through a GregorianCalendar to day of week, hour and minute, then to hours since Sunday
 * midnight, and checked against the periods in insertion order; the first hit is the returned
 * index. Dates are ignored.
 */
package solvedex.domod.time;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Rules based on the time of the day, dates do not matter. 
 * 
 *
 */
public class SolveDexTimeSpanRule_EachDay implements SolveDexTimeLine { 
  
  /**
   * All periods share this one circle, so their positions are comparable.
   */
  private GCTimeCircle allHoursInWeek = GCTimeCircle.createAsHoursInWeek();
  
  private ArrayList<SolveDexTimeLineEvent_TimeCirclePeriod> periodsInCircle = new ArrayList<SolveDexTimeLineEvent_TimeCirclePeriod>();
  
  

  @Override
  public boolean isRecurring() {
    return true;
  }

  @Override
  public SolveDexTimeLineEvent addEvent(String ruleStart, String ruleEnd) throws Exception {
    int[] from_fields = RawFmtUtils.splitInt(ruleStart, ':');
    int[] to_fields = RawFmtUtils.splitInt(ruleEnd, ':');
    int dow = from_fields[0];
    SolveDexTimeLineEvent_TimeCirclePeriod result = new SolveDexTimeLineEvent_TimeCirclePeriod(ruleStart, ruleEnd ,dow, from_fields[1], from_fields[2], to_fields[0], to_fields[1], allHoursInWeek);
    periodsInCircle.add(result);
    return result;
  }
  
  /**
   * Adds one event per listed day: weekdays first, then weekend days, each in the region's array
   * order. Event indexes follow that order.
   */
  public void addRulesForSimpleWorkWeek( 
      SolveDexCultureRegion region, 
      int weekdayStartHour,
      int weekdayStartMin,
      int weekdayEndHour,
      int weekdayEndMin,
      int weekendStartHour,
      int weekendStartMin,
      int weekendEndHour,
      int weekendEndMin) throws Exception {
    for(int dow : region.getWeekdays()) {
      this.addEvent(dow+":"+weekdayStartHour+":"+weekdayStartMin, weekdayEndHour+":"+weekdayEndMin);
    }
    for(int dow : region.getWeekend()) {
      this.addEvent(dow+":"+weekendStartHour+":"+weekendStartMin, weekendEndHour+":"+weekendEndMin);
    }
  }

  @Override
  public int matches(SolveDexTime time)
  {
    return matches(time.createCalendar());
  }

  @Override
  public int matches(long millis) 
  {
    return matches(RawFmtUtils.newGregorianCalendar(millis));
  }
  
  private int matches(GregorianCalendar gc) {
    int dow = gc.get(Calendar.DAY_OF_WEEK);
    int ruleMatches = matchPeriod(dow,gc.get(Calendar.HOUR_OF_DAY),gc.get(Calendar.MINUTE));
    return ruleMatches;
  };


  @Override
  public int numberOfEvents()
  {
    return this.periodsInCircle.size();
  }

  @Override
  public SolveDexTimeLineEvent getEvent(int eventid)
  {
    return periodsInCircle.get(eventid);
  }
  
  private int matchPeriod(int dow, int hour, int mins)
  {
    // Example: Tuesday (3) at 14:45 gives 2*24+14+0.75 = 62.75.
    double hours = (dow-1)*24+hour+(mins / 60.0);
    for(int i = 0; i < periodsInCircle.size(); i++)
    {
      // Earlier rules take priority when periods overlap.
      if(periodsInCircle.get(i).period.isInside(hours))
        return i;
    }
    return -1;
  }
  
  public class SolveDexTimeLineEvent_TimeCirclePeriod extends SolveDexTimeLineEvent {

    public final GCTimeCircle.GCTimeCirclePeriod period;
    private final int dow;
    private final int startTime_Hour;
    private final int startTime_Min;
    private final int endHour;
    private final int endMin;
    
    /**
     * The duration is taken modulo a day, so an end before the start crosses midnight. Example:
     * Saturday (7) 22:00 to 02:00 gives -1200+1440 = 240 minutes. That is start 166 and end 170,
     * which is split into [166,168) and [0,2), the early Sunday hours. An end at midnight, such as
     * 20:00 to 0:00 on Saturday, reaches exactly 168 and leaves an empty bottom part. An equal
     * start and end gives an empty period.
     */
    private SolveDexTimeLineEvent_TimeCirclePeriod(String ruleFromData, String ruleToData, int dow, int startTime_Hour, int startTime_Min, int endHour, int endMin, GCTimeCircle factory) {
      this.dow = dow;
      this.startTime_Hour = startTime_Hour;
      this.startTime_Min = startTime_Min;
      this.endHour = endHour;
      this.endMin = endMin;

      int startMins = startTime_Hour*60+startTime_Min;
      int endMins = endHour*60+endMin;
      
      int durationMins = endMins - startMins;
      if (durationMins < 0) { durationMins += (24*60); }//next day
      
      int durationAddHours = durationMins / 60; 
      int durationAddMins = durationMins % 60; 
      
      double startHours = (dow-1)*24+startTime_Hour+(startTime_Min / 60.0);
      double endHours = startHours+durationAddHours+(durationAddMins / 60.0);
      period = factory.createPeriod(startHours,endHours);
      
      ruleStart = ruleFromData;
      ruleEnd = ruleToData;
      
    }


    public String toString() {
      StringBuilder result = new StringBuilder();
      
      // A dow outside 1 to 7 appends no day name.
      switch(dow) {
        case 1: result.append("Sunday");break;
        case 2: result.append("Monday");break;
        case 3: result.append("Tuesday");break;
        case 4: result.append("Wednesday");break;
        case 5: result.append("Thursday");break;
        case 6: result.append("Friday");break;
        case 7: result.append("Saturday");break;
      }
      result.append(", from ");
      result.append(startTime_Hour);
      result.append(":");
      // Minutes are zero-padded to two digits but hours are not, for example "Monday, from 9:05 to
      // 17:30".
      if (startTime_Min<10) result.append("0");
      result.append(startTime_Min);
      result.append(" to ");
      result.append(endHour);
      result.append(":");
      if (endMin<10) result.append("0");
      result.append(endMin);
      return result.toString();
    }

    
  }

  
}
