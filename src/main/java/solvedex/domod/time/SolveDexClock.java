/*
 * Wraps a YearCycle tree and resolves a year/month/day/hour/quarter array to the matching node.
 * Two shared clocks, with year number 0, serve any standard or leap year by shape alone.
 * isLeapYear applies the Gregorian rules.
 */
package solvedex.domod.time;

public class SolveDexClock {

  public final YearCycle year;

  private static SolveDexClock standardYear = new SolveDexClock(false);

  private static SolveDexClock leapYear = new SolveDexClock(true);

  public static final SolveDexClock getStandardClock(int year) {
    return isLeapYear(year) ? leapYear : standardYear;
  }

  public SolveDexClock(int year) {
    this.year = new YearCycle(year, isLeapYear(year));
  }

  private SolveDexClock(boolean isLeap) {
    this.year = new YearCycle(0, isLeap);
  }
  
  public TimeCycle getCycle(int ymdhq[]) {
    TimeCycle result = year;
    // Index 0 is skipped because the root is already the year. Each later entry descends one
    // level, and an entry beyond a level's length throws ArrayIndexOutOfBoundsException.
    for(int i=1;i<ymdhq.length;i++) {
      result = result.getSubPeriod(ymdhq[i]);
    }
    return result;
  }

  public static final boolean isLeapYear(int _year) {
    // Examples: 2023 fails the %4 test, so false; 2000 is divisible by 400, so true; 1900 is
    // divisible by 100 but not by 400, so false.
    if (_year % 4 != 0) {
      return false;
    }
    if (_year % 400 == 0) {
      return true;
    }
    if (_year % 100 == 0) {
      return false;
    } else {
      return true;
    }
  }

}
