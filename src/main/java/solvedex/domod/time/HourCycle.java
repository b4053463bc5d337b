/*
 * One hour node in the calendar tree, holding four QuarterHourCycle children built in its
 * constructor. setTime records the hour number and then delegates to the parent day, which carries
 * the chain up through month and year.
 */
package solvedex.domod.time;

public class HourCycle implements TimeCycle {

  private final int cycleNum;

  private final DayCycle parentDay;

  public HourCycle(DayCycle parent, int cn) {
    parentDay = parent;
    cycleNum = cn;
    // Field initializers run before the constructor body, so quarterHours already exists here even
    // though it is declared further down.
    for (int qh = 0; qh < 4; qh++) {
      quarterHours[qh] = new QuarterHourCycle(this, qh);
    }
    ;
  }

  public final QuarterHourCycle[] quarterHours = new QuarterHourCycle[4];

  @Override
  public int getCycleNumber() {
    return cycleNum;
  }

  @Override
  public int getSubPeriods() {
    return quarterHours.length;
  }

  @Override
  public TimeCycle getSubPeriod(int p) {
    return quarterHours[p];
  }

  @Override
  public TimeCycle getParent() {
    return parentDay;
  }

  @Override
  public void setTime(SolveDexTime result) {
    result.set(getType(), cycleNum);
    parentDay.setTime(result);
  }

  @Override
  public TimeCyclesEnum getType() {
    return TimeCyclesEnum.hour;
  }
}
