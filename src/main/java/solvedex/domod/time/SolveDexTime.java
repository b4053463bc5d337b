/*
 * Holds a time as five integer fields, indexed by TimeCyclesEnum ordinal: year, month, day, hour
 * and quarter hour. Month is zero-based as in Calendar, day is zero-based (day of month minus 1),
 * and the quarter hour is minute/15. The fields convert to a GregorianCalendar through
 * RawFmtUtils, to milliseconds, and to a decimal-packed long. inc walks the clock tree to roll
 * fields over.
 */
package solvedex.domod.time;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A project local time instant
 * 
 */
public class SolveDexTime implements Comparable<SolveDexTime> {

  private int _32BitValue;

  private final int[] yr_mn_dy_hr_qh = new int[5];

  /**
   * Fewer values than fields leave the remaining fields at 0.
   */
  public SolveDexTime(int... periodValues) {
    set(periodValues);
  }

  public SolveDexTime(GregorianCalendar gc) {
    set(gc);
  }

  public int get(TimeCyclesEnum e) {
    return yr_mn_dy_hr_qh[e.ordinal()];
  }

  public void set(TimeCyclesEnum e, int value) {
    yr_mn_dy_hr_qh[e.ordinal()] = value;
  }

  public void setToStartOfYear(int year) {
    this.set(TimeCyclesEnum.year, year);
    this.set(TimeCyclesEnum.month, 0);
    this.set(TimeCyclesEnum.day, 0);
    this.set(TimeCyclesEnum.hour, 0);
    this.set(TimeCyclesEnum.quarter_hour, 0);
  }

  public void set(GregorianCalendar gc) {
    this.set(TimeCyclesEnum.year, gc.get(Calendar.YEAR));
    this.set(TimeCyclesEnum.month, gc.get(Calendar.MONTH));
    // Stored zero-based so it can be used directly as an index into MonthCycle.days.
    this.set(TimeCyclesEnum.day, gc.get(Calendar.DAY_OF_MONTH) - 1);
    this.set(TimeCyclesEnum.hour, gc.get(Calendar.HOUR_OF_DAY));
    // Seconds are dropped and the minute is truncated to its quarter. Example: minute 44 gives 2.
    this.set(TimeCyclesEnum.quarter_hour, gc.get(Calendar.MINUTE) / 15);
  }

  /**
   * Values are applied in enum order. A sixth value runs past the five fields and throws
   * ArrayIndexOutOfBoundsException.
   */
  public void set(int... periodValues) {
    for (int p = 0; p < periodValues.length; p++) {
      set(TimeCyclesEnum.values()[p], periodValues[p]);
    }
  }

  public static SolveDexTime createYear(int year) {
    SolveDexTime result = new SolveDexTime();
    result.set(TimeCyclesEnum.year, year);
    return result;
  }

  public void copyFrom(SolveDexTime otherTime) {
    for (int i = 0; i < yr_mn_dy_hr_qh.length; i++) {
      yr_mn_dy_hr_qh[i] = otherTime.yr_mn_dy_hr_qh[i];
    }
  }

  /**
   * The leading fields are copied into the array from cycle.createTimeArray and resolved to a node
   * of the clock for this year's leap status. A year node is incremented without limit. Any other
   * node is incremented unless it is the last child of its parent; if it is, it resets to 0 and
   * the parent level is incremented recursively. Example: January has 31 days, so day index 30
   * becomes 0 and the month advances.
   */
  public void inc(TimeCyclesEnum cycle) {

    SolveDexClock clock = SolveDexClock.getStandardClock(yr_mn_dy_hr_qh[0]);

    int[] ymdhq = cycle.createTimeArray();
    for (int i = 0; i < ymdhq.length; i++) {
      ymdhq[i] = yr_mn_dy_hr_qh[i];
    }

    // Throws if a field is out of range for this year's tree, such as day index 30 in February.
    TimeCycle c = clock.getCycle(ymdhq);
    if (c instanceof YearCycle) {
      yr_mn_dy_hr_qh[c.getType().ordinal()]++;
    } else {
      if (c.getCycleNumber() < (c.getParent().getSubPeriods() - 1)) {
        yr_mn_dy_hr_qh[c.getType().ordinal()]++;
      } else {
        // roll over and carry into the parent cycle
        yr_mn_dy_hr_qh[c.getType().ordinal()] = 0;
        inc(TimeCyclesEnum.values()[cycle.ordinal() - 1]);
      }
    }

  }

  @Override
  public String toString() {
    // Fields are separated by spaces, for example "2024 0 14 9 2".
    StringBuilder result = new StringBuilder();
    result.append(yr_mn_dy_hr_qh[0]);
    for (int i = 1; i < yr_mn_dy_hr_qh.length; i++) {
      result.append(' ');
      result.append(yr_mn_dy_hr_qh[i]);
    }
    return result.toString();
  }

  protected final GregorianCalendar createCalendar() {
    // The day is shifted back to a one-based day of month, and the quarter hour becomes minute
    // qh*15.
    GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(yr_mn_dy_hr_qh[0],
        yr_mn_dy_hr_qh[1], yr_mn_dy_hr_qh[2] + 1, yr_mn_dy_hr_qh[3]);
    gc.set(Calendar.MINUTE, yr_mn_dy_hr_qh[4] * 15);
    return gc;
  }

  public long getTimeInMillis() {
    return createCalendar().getTimeInMillis();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof SolveDexTime) {
      SolveDexTime other = (SolveDexTime) obj;
      return compareTo(other) == 0;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.createCalendar().hashCode();
  }

  /**
   * Compares field by field, year first. It returns the raw difference of the first unequal field
   * rather than just its sign.
   */
  public int compareTo(SolveDexTime o) {
    for (int i = 0; i < yr_mn_dy_hr_qh.length; i++) {
      if (yr_mn_dy_hr_qh[i] != o.yr_mn_dy_hr_qh[i]) {
        return yr_mn_dy_hr_qh[i] - o.yr_mn_dy_hr_qh[i];
      }
    }

    return 0;
  }

  /**
   * Packs the fields into decimal digits YYYYMMDDHHmm00, with month still zero-based and day made
   * one-based. Example: 2024, month 0, day 14, hour 9, qh 2 gives 20240015093000. The long
   * multipliers promote each product to long, so it cannot overflow as an int.
   */
  public long toGCTimestamp() {
    long result = 0;
    result += yr_mn_dy_hr_qh[0] * 10000000000L;
    result += yr_mn_dy_hr_qh[1] * 100000000L;
    result += (yr_mn_dy_hr_qh[2] + 1) * 1000000L;
    result += yr_mn_dy_hr_qh[3] * 10000L;
    result += (yr_mn_dy_hr_qh[4] * 15) * 100L;
    return result;
  }

  /**
   * Reverses toGCTimestamp digit group by digit group. Example: 20240015093000 gives year 2024,
   * month 0, day index 14, hour 9 and minute 30, which becomes qh 2. Minutes that are not a
   * multiple of 15 are truncated, and the last two digits are ignored.
   */
  public void fromGCTimestamp(long value) {
    yr_mn_dy_hr_qh[0] = (int) (value / 10000000000L);
    value -= yr_mn_dy_hr_qh[0] * 10000000000L;
    
    yr_mn_dy_hr_qh[1] = (int) (value / 100000000L);
    value -= yr_mn_dy_hr_qh[1] * 100000000L;
    
    int day = (int) (value / 1000000L);
    yr_mn_dy_hr_qh[2] = day - 1;
    value -= day * 1000000L;
    
    yr_mn_dy_hr_qh[3] = (int) (value / 10000L);
    value -= yr_mn_dy_hr_qh[3] * 10000L;
    
    int minute = (int) (value / 100L);
    yr_mn_dy_hr_qh[4] = minute/15;
    value -= minute * 100L;
  }

  private int to32BitValue() {
    return _32BitValue;
  }

}
