/*
 * One day node in the calendar tree; its constructor builds 24 HourCycle children that point back
 * to it. setTime writes this day's number into a SolveDexTime and then hands off to the parent
 * month, so one call from a leaf fills in every level.
 */
package solvedex.domod.time;

public class DayCycle implements TimeCycle {

  private final int cycleNum;
  
  private final MonthCycle parentMonth;
  
  public final HourCycle[] hours = new HourCycle[24];

  public DayCycle(MonthCycle parent, int cn)
  {
    this.parentMonth = parent;
    
    // Zero-based position within the month, as assigned by MonthCycle's constructor.
    cycleNum = cn;
    
    for(int h=0;h<24;h++) {
      hours[h] = new HourCycle(this,h);
    };
  }
  
  @Override
  public int getCycleNumber() {
    return cycleNum;
  }

  @Override
  public int getSubPeriods() {
    return hours.length;
  }

  @Override
  public TimeCycle getSubPeriod(int p) {
    return hours[p];
  }

  @Override
  public TimeCycle getParent() {
    return parentMonth;
  }
  
  @Override
  public void setTime(SolveDexTime result) {
    result.set(this.getType(),cycleNum);
    parentMonth.setTime(result);
  }

  @Override
  public TimeCyclesEnum getType() {
    return TimeCyclesEnum.day;
  }


}
