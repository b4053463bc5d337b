/*
 * The root of the calendar tree for one year: it builds its twelve MonthCycle children once, with
 * their day counts, and has no parent, so its setTime writes only the year slot and ends the chain
 * that shorter periods start.
 */
package solvedex.domod.time;

public class YearCycle implements TimeCycle {

  /**
   * Days of each month of a common year, January first; index 1 is February.
   */
  private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  private final int year;

  public final MonthCycle[] months = new MonthCycle[12];

  /**
   * Builds the twelve months, February with 29 days in a leap year.
   */
  public YearCycle(int year, boolean isLeapYear) {
    this.year = year;
    for (int m = 0; m < months.length; m++) {
      int days = DAYS_IN_MONTH[m];
      // Index 1 is February, so a leap year gives it 29 days; whether the year is a leap year
      // comes only from the caller's flag.
      if (m == 1 && isLeapYear) {
        days++;
      }
      months[m] = new MonthCycle(this, m, days);
    }
  }

  @Override
  public int getCycleNumber() {
    return year;
  }

  @Override
  public int getSubPeriods() {
    return months.length;
  }

  @Override
  public TimeCycle getSubPeriod(int p) {
    // Valid indices are 0 to 11; any other throws ArrayIndexOutOfBoundsException.
    return months[p];
  }

  @Override
  public TimeCycle getParent() {
    return null;
  }

  @Override
  public void setTime(SolveDexTime result) {
    result.set(getType(), year);
  }

  @Override
  public TimeCyclesEnum getType() {
    return TimeCyclesEnum.year;
  }
}
