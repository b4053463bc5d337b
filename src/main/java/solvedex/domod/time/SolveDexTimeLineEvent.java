/*
 * Plain base event holding its rule strings and a description. toString returns the description
 * unchanged, including null.
 */
package solvedex.domod.time;

public class SolveDexTimeLineEvent {

  public String ruleStart;
  public String ruleEnd;
  public String description;

  public String toString() {
    return description;
  }

}
