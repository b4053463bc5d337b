/*
 * Lists two named period kinds, a week and a fiscal quarter, with no behavior attached.
 */
package solvedex.domod.time;

public enum SolveDexTimePeriod {

  Week,
  FiscalQuarter

}
