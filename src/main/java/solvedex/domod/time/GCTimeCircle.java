/*
 * Models a circular range of hours, here the 168 hours of a week, and answers whether a value lies
 * inside a period on it. Values are reduced modulo the circumference to a fraction in [0,1).
 * createPeriod builds a single interval when the end stays below the circumference and a two-part
 * wrap-around interval otherwise.
 */
package solvedex.domod.time;

public class GCTimeCircle {

  public final double circumference;

  private GCTimeCircle(double c) {
    circumference = c;
  }
  
  public static GCTimeCircle createAsHoursInWeek() {
    return new GCTimeCircle(7 * 24);
  }
  

  /**
   * Example on a 168-hour circle: 170 becomes 2/168, about 0.0119. Java's % keeps the sign, so a
   * negative value gives a negative fraction.
   */
  public double getFraction(double valueAroundCircumference) {
    return (valueAroundCircumference % circumference) / circumference;
  }

  /**
   * Example: start 162 and end 172 take the split branch because 172 is at least 168. The end
   * fraction 4/168 is passed first as the early bound, so the period covers [0, 4/168) and
   * [162/168, 1).
   */
  public GCTimeCirclePeriod createPeriod(double startC, double endC) {
    if (endC < circumference) {
      return new NormalGCTimeCirclePeriod(this, getFraction(startC), getFraction(endC));
    } else {
      return new SplitGCTimeCirclePeriod(this, getFraction(endC), getFraction(startC));
    }
  }

  public static interface GCTimeCirclePeriod {
    public boolean isInside(double value);

    public GCTimeCircle getCircle();
  }

  /**
   * SolveDex Time Cycle with a contiguous start and end time where start < end
   * 
   * Saturday, 6:00AM to 11:00AM Saturday, 12:00AM to 8:00AM
   * 
   */
  private class NormalGCTimeCirclePeriod implements GCTimeCirclePeriod {
    public final double startFraction;
    public final double endFraction;

    private GCTimeCircle circle;

    private NormalGCTimeCirclePeriod(GCTimeCircle _circle, double startF, double endF) {
      this.circle = _circle;
      this.startFraction = startF;
      this.endFraction = endF;
    }

    /**
     * Half-open test: the start fraction is included and the end fraction is excluded, so a period
     * whose start equals its end matches nothing.
     */
    public boolean isInside(double valueC) {
      double fraction = circle.getFraction(valueC);
      if (fraction >= startFraction) {
        if (fraction < endFraction) {
          return true;
        }
      }
      return false;
    }

    public GCTimeCircle getCircle() {
      return circle;
    }

  }

  /**
   * SolveDex Time Cycle with a discontiguous start and end time where start > end
   * 
   * Saturday, 11:00PM to 3:00PM
   * 
   */
  private class SplitGCTimeCirclePeriod implements GCTimeCirclePeriod {
    private final NormalGCTimeCirclePeriod top;
    private final NormalGCTimeCirclePeriod bottom;

    /**
     * A wrap-around period becomes two normal ones: from 0 up to the early fraction, and from the
     * late fraction up to 1.0.
     */
    private SplitGCTimeCirclePeriod(GCTimeCircle _circle, double earlyF, double lateF) {
      bottom = new NormalGCTimeCirclePeriod(_circle, 0.0, earlyF);
      // getFraction never returns 1.0 for non-negative input, so the upper bound of 1.0 runs the
      // top part to the end of the circle.
      top = new NormalGCTimeCirclePeriod(_circle, lateF, 1.0);
    }

    public boolean isInside(double value) {
      if (bottom.isInside(value)) {
        return true;
      }
      if (top.isInside(value)) {
        return true;
      }

      return false;
    }

    public GCTimeCircle getCircle() {
      return bottom.getCircle();
    }

    public String toString() {
      return bottom.toString() + " AND " + top.toString();
    }
  }


}
