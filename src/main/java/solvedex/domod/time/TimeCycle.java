package solvedex.domod.time;

/**
 * One period of the calendar tree (a year, month, day, hour or quarter hour), numbered within its
 * parent and split into sub-periods of the next shorter type.
 */
public interface TimeCycle {

  /**
   * The number of this period within its parent, from 0 (for a year, the year itself).
   */
  int getCycleNumber();

  /**
   * 0 for a quarter hour, the leaf.
   */
  int getSubPeriods();

  TimeCycle getSubPeriod(int p);

  /**
   * @return the enclosing period, null for a year
   */
  TimeCycle getParent();

  /**
   * Writes this period's number and those of its parents into the time.
   */
  void setTime(SolveDexTime result);

  TimeCyclesEnum getType();
}
