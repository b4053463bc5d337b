package solvedex.domod.time;

/**
 * The period types of the calendar tree, longest first. The ordinal is the slot of the type in a
 * SolveDexTime, so the order must not change.
 */
public enum TimeCyclesEnum {
  year,
  month,
  day,
  hour,
  quarter_hour;

  /**
   * @return an array with one slot for this type and each longer type, e.g. {y, m, d} for day
   */
  public int[] createTimeArray() {
    // Length is ordinal + 1, e.g. 3 for day and 5 for quarter_hour.
    return new int[ordinal() + 1];
  }

  /**
   * The index of the period of this type that holds the time, counted from the start of its year:
   * 0 for a year, the month (0..11), the day of the year, the hour of the year or the quarter hour
   * of the year. For example 2 February 01:30 gives day 32, hour 769 and quarter hour 3078.
   */
  public int getPeriod(SolveDexTime time) {
    if (this == year) {
      return 0;
    }
    if (this == month) {
      return time.get(month);
    }
    // The clock of the time's own year, so February has 29 days in a leap year.
    SolveDexClock clock = SolveDexClock.getStandardClock(time.get(year));
    int dayOfYear = time.get(day);
    // Adds the days of each month before the time's month. E.g. 2 February is day 1 of month 1;
    // January's 31 days make it day 32.
    for (int m = 0; m < time.get(month); m++) {
      dayOfYear += clock.year.getSubPeriod(m).getSubPeriods();
    }
    if (this == day) {
      return dayOfYear;
    }
    // Every day counts 24 hours. E.g. day 32 at 01:30 gives 32 * 24 + 1 = 769.
    int hourOfYear = dayOfYear * 24 + time.get(hour);
    if (this == hour) {
      return hourOfYear;
    }
    // Four quarters an hour: 769 * 4 + 2 = 3078 at 01:30.
    return hourOfYear * 4 + time.get(quarter_hour);
  }
}
