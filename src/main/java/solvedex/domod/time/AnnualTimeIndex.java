/*
 * Records on/off flags for quarter-hour slots of a year in a single BitSet. set and setOff both
 * store the flag through setMainIndex, which packs month, day, hour and quarter hour into one bit
 * position, and then call reIndex. clear wipes every flag at once.
 */
package solvedex.domod.time;

import java.util.BitSet;

public class AnnualTimeIndex {

  public int year;

  public AnnualTimeIndex() {

  }

  public boolean get(SolveDexClock at) {
      return true;
  }

  public boolean inMonth(int month) {
    return false;
  }

  public boolean inDay(int month, int day) {
    return false;
  }

  public boolean inHour(int month, int day, int hour) {
    return false;
  }

  /**
   * A false flag goes through setOff. Either branch writes the bit before reIndex runs, so reIndex
   * sees the new value.
   */
  public void set(int month, int day, int hour, int qh, boolean onOrOff) {
    if (!onOrOff) {
      setOff(month, day, hour, qh);
    }
    else {
      setMainIndex(month, day, hour, qh, true);
      reIndex();
    }
  }

  private void setOff(int month, int day, int hour, int qh) {
    setMainIndex(month, day, hour, qh, false);
    reIndex();
  }

  /**
   * The constructor argument is only an initial size. The highest index setMainIndex yields, for
   * month 11, day 31, hour 23 and qh 3, is 35711.
   */
  private BitSet bits = new BitSet(52000);

  public void clear() {
    bits.clear();
  }

  /**
   * Packs a slot into one bit index as ((month*31 + (day-1))*24 + hour)*4 + qh. Example: month 1,
   * day 2, hour 3, qh 1 gives ((31+1)*24+3)*4+1 = 3085.
   */
  private void setMainIndex(int month, int day, int hour, int qh, boolean onOrOff) {
    // Day is one-based here. Month 0 with day 0 and a small hour gives a negative index, and
    // BitSet.set throws IndexOutOfBoundsException for that.
    bits.set(((month*31+(day-1))*24+hour)*4+qh, onOrOff);
  }

  public void reIndex() {
    int bitIndex = 0;
    int currentBitIndex[] = new int[3];
    for(int month = 0; month < 12; month++) {
      for(int day = 1; day < 32; day++) {
        for(int hour = 0; hour < 24; hour++) {
          for(int qh = 0; qh < 4; qh++) {
            if (bits.get(bitIndex)) {

            }
          }
          bitIndex++;
        }
        bitIndex++;
      }
      bitIndex++;
    }
    bitIndex++;
  }


}
