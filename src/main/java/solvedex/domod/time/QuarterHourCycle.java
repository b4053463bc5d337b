/*
 * A quarter hour of the calendar tree: a leaf that keeps its number within its hour and a link to
 * that hour, and fills a SolveDexTime from itself upward through its parents.
 */
package solvedex.domod.time;

/**
 * The shortest period of the calendar tree; it has no sub-periods.
 */
public class QuarterHourCycle implements TimeCycle {

  private final int cycleNum;

  private final HourCycle parentHour;

  public QuarterHourCycle(HourCycle parent, int cn) {
    parentHour = parent;
    cycleNum = cn;
  }

  @Override
  public int getCycleNumber() {
    return cycleNum;
  }

  @Override
  public int getSubPeriods() {
    return 0;
  }

  @Override
  public TimeCycle getSubPeriod(int p) {
    // Any index throws, matching the zero that getSubPeriods reports.
    throw new IndexOutOfBoundsException("A quarter hour has no sub-periods: " + p);
  }

  @Override
  public TimeCycle getParent() {
    return parentHour;
  }

  @Override
  public void setTime(SolveDexTime result) {
    // The own slot is written first, then the parent hour fills its slot and hands on to its own
    // parent, so one call fills every slot from quarter hour to year.
    result.set(getType(), cycleNum);
    parentHour.setTime(result);
  }

  @Override
  public TimeCyclesEnum getType() {
    return TimeCyclesEnum.quarter_hour;
  }
}
