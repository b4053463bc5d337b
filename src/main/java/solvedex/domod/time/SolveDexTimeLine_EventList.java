/*
 * Timeline of one-off intervals kept in insertion order. addEvent turns a start date-time and a
 * calendar-field offset into a half-open millisecond range. matches returns the index of the first
 * range holding the instant, and SolveDexTime input is first converted with getTimeInMillis.
 */
package solvedex.domod.time;

import solvedex.traffic.formats.RawFmtUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SolveDexTimeLine_EventList implements SolveDexTimeLine {
  
  private ArrayList<SolveDexTimeLineEvent_OneTime> events = new ArrayList<SolveDexTimeLineEvent_OneTime>(); 
  
  @Override
  public boolean isRecurring() {
    return false;
  }

  @Override
  public int matches(SolveDexTime time) {
      return matches(time.getTimeInMillis());
  }
  
  @Override
  public int matches(long time) {
    // The first hit wins, so when events overlap the one added earlier is reported.
    for(int result=0;result<events.size();result++) {
      if(events.get(result).matches(time)) {
        return result;
      }
    }
    return -1;
  }

  @Override
  public int numberOfEvents() {
    return events.size();
  }

  @Override
  public SolveDexTimeLineEvent getEvent(int eventid) {
    return events.get(eventid);
  }
  
  
  
  /**
   * ruleStart is year:month:day:hour:minute with a one-based month, and ruleEnd is
   * calendarField:amount. Example: "2024:3:5:8:30" with "11:2" (Calendar.HOUR_OF_DAY plus 2)
   * covers March 5 from 08:30 to 10:30. Too few fields cause an index exception.
   */
  public SolveDexTimeLineEvent addEvent(String ruleStart, String ruleEnd) throws Exception {
    int[] from_fields = RawFmtUtils.splitInt(ruleStart, ':');
    int[] to_fields = RawFmtUtils.splitInt(ruleEnd, ':');
    GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(from_fields[0], from_fields[1]-1, from_fields[2], from_fields[3]);
    gc.set(Calendar.MINUTE, from_fields[4]);
    long fromTime = gc.getTimeInMillis();
    // The end is added to the same calendar, so it is measured from the start. A negative amount
    // gives an empty range.
    gc.add(to_fields[0], to_fields[1]);
    long toTime = gc.getTimeInMillis();
    SolveDexTimeLineEvent_OneTime e = new SolveDexTimeLineEvent_OneTime(fromTime, toTime);
    events.add(e); 
    return e;
  }
  
  
  /**
   * A precise time in the past or future 
   * 
   *
   */
  public class SolveDexTimeLineEvent_OneTime extends SolveDexTimeLineEvent {
    
    private final long fromTime;
    private final long toTime;
    
    private SolveDexTimeLineEvent_OneTime(long fromTime, long toTime ) {
      this.fromTime = fromTime;
      this.toTime = toTime;
    }

    public boolean matches(long time) {
      // Half-open: the end instant itself does not match.
      return time >= fromTime && time < toTime;
    }
    
    public String toString() {
      SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("E MMM dd, yyyy HH:mm");
      return "From " + sdf.format(fromTime) + " to " + sdf.format(toTime);
    }
    
    
  }

}
