/*
 * Contract for a list of time events that can be asked which one covers a given instant. The
 * matches methods return an event index, or -1 when nothing matches, as both implementations do.
 */
package solvedex.domod.time;

public interface SolveDexTimeLine {
  
  public boolean isRecurring();
  
  public int matches(SolveDexTime time);
  
  public int matches(long time);
  
  public int numberOfEvents();
  
  public SolveDexTimeLineEvent getEvent(int eventid);
  
  public SolveDexTimeLineEvent addEvent(String ruleStart, String ruleEnd) throws Exception;

}
