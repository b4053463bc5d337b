/*
 * Lists which day-of-week numbers count as weekdays and which as weekend. The numbering follows
 * Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. The getters return the stored arrays
 * themselves.
 */
package solvedex.domod.time;

public class SolveDexCultureRegion {

  private int[] weekdays;

  private int[] weekend;

  public int[] getWeekdays() {
    return weekdays;
  }

  public int[] getWeekend() {
    return weekend;
  }

  public static SolveDexCultureRegion createWesternWorld() {

    SolveDexCultureRegion result = new SolveDexCultureRegion();

    // Monday to Friday are weekdays; Saturday and Sunday are the weekend.
    result.weekdays = new int[] { 2, 3, 4, 5, 6 };
    result.weekend = new int[] { 7, 1 };

    return result;
  }

  public static SolveDexCultureRegion createArabWorld() {

    SolveDexCultureRegion result = new SolveDexCultureRegion();

    // Sunday to Thursday are weekdays; Friday and Saturday are the weekend.
    result.weekdays = new int[] { 1, 2, 3, 4, 5 };
    result.weekend = new int[] { 6, 7 };

    return result;
  }

}
