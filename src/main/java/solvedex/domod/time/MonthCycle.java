/*
 * One month node in the calendar tree. Its number of DayCycle children comes from the caller, so
 * each month reports its real length through getSubPeriods. setTime records the month number and
 * then delegates to the parent year.
 */
package solvedex.domod.time;

public class MonthCycle implements TimeCycle {

  private final int cycleNum;

  private final YearCycle parentYear;

  public final DayCycle[] days;

  public MonthCycle(YearCycle parent, int cn, int numberOfDays) {

    cycleNum = cn;
    parentYear = parent;

    // Day indices run from 0 to numberOfDays-1. SolveDexTime.inc compares against this length to
    // decide when a day rolls over into the next month.
    days = new DayCycle[numberOfDays];
    for (int d = 0; d < numberOfDays; d++) {
      days[d] = new DayCycle(this, d);
    }

  }

  @Override
  public int getCycleNumber() {
    return cycleNum;
  }

  @Override
  public int getSubPeriods() {
    return days.length;
  }

  @Override
  public TimeCycle getSubPeriod(int p) {
    return days[p];
  }

  @Override
  public TimeCycle getParent() {
    return parentYear;
  }

  @Override
  public void setTime(SolveDexTime result) {
    result.set(getType(), cycleNum);
    parentYear.setTime(result);

  }

  @Override
  public TimeCyclesEnum getType() {
    return TimeCyclesEnum.month;
  }

}
