/*
 * Names each timeline kind; each constant's create builds a fresh, empty instance.
 */
package solvedex.domod.time;

public enum SolveDexTimeLineRegistry {
  
  hourseachdayofweek { public SolveDexTimeLine create() { return new SolveDexTimeSpanRule_EachDay(); } },
  eventlist          { public SolveDexTimeLine create() { return new SolveDexTimeLine_EventList(); } }
  ;

  public abstract SolveDexTimeLine create();

}
