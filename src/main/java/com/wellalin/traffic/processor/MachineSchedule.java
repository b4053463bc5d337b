/*
 * Weekly on/off schedule held as 7 days by 48 half-hour periods. toString writes it as 336
 * space-separated 0/1 tokens, and load reads that form back. isActive() and isNow work out the
 * current day and period from the current time.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TimeUtils;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/** Weekly schedule of active half-hour periods. */
public class MachineSchedule implements Serializable {
  private static final long serialVersionUID = 1L;
  private final boolean [][] half_hours = new boolean[7][48];
  protected boolean isActive() {
    final GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.now(true));
    // Day 0 is Sunday, because Calendar.SUNDAY is 1. The period is hour times two, plus one for
    // minutes 30 to 59: 14:29 is period 28 and 14:45 is period 29.
    int day = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1;
    int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
    final int minute = gc.get(GregorianCalendar.MINUTE);
    int period = hour * 2;
    if (minute > 29) {
      period++;
    }
    return isActive(day, period);
  }
  /**
   * A day or period out of range reads as inactive instead of throwing.
   */
  public boolean isActive(final int day, final int period) {
    try {
      return half_hours[day][period];
    }
    catch (Exception ex) {
      return false;
    }
  }
  protected void setIsActive(final boolean value) {
    for (int i=0; i<7; i++) {
      setIsActive(i, value);
    }
  }
  protected void setIsActive(final int day, final boolean value) {
    for (int i=0; i<48; i++) {
      setIsActive(day, i, value);
    }
  }
  /**
   * There is no range check here: an index outside 0..6 or 0..47 throws
   * ArrayIndexOutOfBoundsException.
   */
  public void setIsActive(final int day, final int period, final boolean value) {
    half_hours[day][period] = value;
  }
  public boolean isNow(final int _day, final int _period) {
    final GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.now(true));
    final int day = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1;
    final int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
    final int minute = gc.get(GregorianCalendar.MINUTE);
    int period = hour * 2;
    if (minute > 29) {
      period++;
    }
    return _day == day && _period == period;
  }
  @Override
  public String toString() {
    final StringBuffer result = new StringBuffer();
    for (int day=0; day<7; day++) {
      for (int halfhour=0; halfhour<48; halfhour++) {
        result.append(this.half_hours[day][halfhour] ? 1 : 0);
        result.append(' ');
      }
    }
    return result.toString();
  }
  protected void load(final byte[] data) throws Exception
  {
    // Decodes the bytes with the platform default charset. Any token other than 1 means inactive.
    // Fewer than 336 tokens throws NoSuchElementException, and a non-numeric token throws
    // NumberFormatException, which can leave earlier days already overwritten.
    final StringTokenizer st = new StringTokenizer(new String(data));
    for (int day=0; day<7; day++) {
      for (int halfhour=0; halfhour<48; halfhour++) {
        final int nt = Integer.parseInt(st.nextToken());
        this.half_hours[day][halfhour] = nt == 1;
      }
    }
  }
}
