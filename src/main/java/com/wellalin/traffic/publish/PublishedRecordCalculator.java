package com.wellalin.traffic.publish;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.CarbonEmissionCalculator;
import com.wellalin.traffic.common.PublishedTrafficStatistic;

/**
 * This class provides many functions to a UI component in order to allow it to show traffic statistics to the user.
 * 
 * This is an attempt to bring together all of the calculation functions which have been scattered across the entire codebase<br/>
 * 
 * Instead of many functions like getAADTT, getAADT etc.. they are all of the form calculate(month,string) to allow any statistics to be calculated. <br/>
 * 
 * An enumeration stores the statistics which need special calculation, each able to calculate the statistic either for a single location and month, or across all locations. It also lists the predefined properties required to calculate any value.
 *
 * The calculator can be provided with an {@link AnnualPublicationStationRecord} object or a {@link PublishedAnnualRecord} object to perform calculations on
 */

public class PublishedRecordCalculator {
  /**
   * NaN marks a statistic that could not be produced. Test for it with Double.isNaN, because NaN
   * never compares equal, even to itself.
   */
  public static final double NO_RESULT = Double.NaN;

  private PublishedAnnualRecord data;

  /**
   * The calculator keeps this record reference and reads it on every call.
   */
  public PublishedRecordCalculator(PublishedAnnualRecord records) {
    data = records;
  }

  /**
   * Wraps the station record so that every calculation goes through the PublishedAnnualRecord
   * accessors.
   */
  public PublishedRecordCalculator(AnnualPublicationStationRecord rec) {
    data = new PublishedAnnualRecord(rec);
  }

  /**
   * Calculates a derived statistic for one location and month. Any other key is reported as not published.
   */
  public double calculate(int locid, int month, final String key) throws ResultNotPublishedException {
    // Special case where reading the value directly is not an option
    if (key.equals(PublishedValueKeys.PUB_PERCENTCV)) return StatComputer.pctcv.calculate(data, locid, month);
    // Only pctcv, vkt and vmt are derived per location here. Every other key ends in the
    // not-published path below.
    if (key.equals(PublishedValueKeys.PUB_VKT)) return StatComputer.vkt.calculate(data, locid, month);
    if (key.equals(PublishedValueKeys.PUB_VMT)) return StatComputer.vmt.calculate(data, locid, month);
    // All other values
    ThrowWimnetException.resultNotPublished(data.getYear(), locid, key);
    return Double.NaN;
  }

  public enum StatComputer {
    pctcv {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        double aadtt = data.getMonthlyResult(locid, month, PublishedValueKeys.PUB_AADTT);
        double aadt = data.getMonthlyResult(locid, month, PublishedValueKeys.PUB_AADT);
        // For example, aadtt 1200 and aadt 8000 give 15.0 percent. An aadt of 0 yields NaN or
        // Infinity under double arithmetic, not an exception.
        return (aadtt / aadt) * 100.0;
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        ComputerHelper ch = new ComputerHelper();
        // The helper returns a fraction of AADT, which is scaled here to a percentage.
        return 100.0 * ch._SC_FractionOfAADT_AveragedAcrossLanes(month, PublishedValueKeys.PUB_AADTT, data);
      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_AADT, PublishedValueKeys.PUB_AADTT};
      }

    },
    vkt {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        double aadt = data.getMonthlyResult(locid, month, PublishedValueKeys.PUB_AADT);
        double linklength = data.getMonthlyResult(locid, month, PublishedValueKeys.PUB_LINKLEN);
        // Daily vehicle kilometres: for example, aadt 8000 on a 2.5 km link gives 20000.
        return aadt * linklength;
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        double aadt = data.getMonthlyResult(month, PublishedValueKeys.PUB_AADT);
        // This reads the month-level values across all locations rather than one location's
        // values.
        double linklength = data.getMonthlyResult(month, PublishedValueKeys.PUB_LINKLEN);
        return aadt * linklength;
      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_AADT, PublishedValueKeys.PUB_LINKLEN};
      }

    },
    /**
     * Vehicle miles of travel
     */
    vmt {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // There are exactly 1.609344 km in a mile, so 20000 vkt becomes about 12427.4 vmt.
        return vkt.calculate(data, locid, month) / 1.609344;
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        return vkt.calculate(data, month) / 1.609344;
      }

      public String[] getProperties() {
        return vkt.getProperties();
      }

    },
    tonnescdx {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // This uses the overall values, so locid and month have no effect on the result.
        double aadt = data.getOverallValue(PublishedValueKeys.PUB_AADT);
        double aadtt = data.getOverallValue(PublishedValueKeys.PUB_AADTT);
        // With no traffic the result is 0, and no emission calculator is created.
        if (aadt + aadtt == 0.0) return 0;
        CarbonEmissionCalculator calc = CarbonEmissionCalculator.createDefaultCalculator();
        double linklength = data.getOverallValue(PublishedValueKeys.PUB_LINKLEN);
        double tonnesCarC02 = aadt * linklength * calc.tonnesPerKm(0, false, 0, 0); // Multiply by car km per day
        double tonnesTruckC02 = aadtt * linklength * calc.tonnesPerKm(0, true, 0, 0); // Multiply by truck km per day
        // Daily tonnes are annualised over 365.25 days to average in leap years. For example, 2
        // tonnes per day gives 730.5.
        return 365.25 * (tonnesCarC02 + tonnesTruckC02);
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        // Not defined for more than one month at a time.
        ResultNotPublishedException.property("FIXME");
        return 0.0;
      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_AADT, PublishedValueKeys.PUB_AADTT, PublishedValueKeys.PUB_LINKLEN};
      }

    },
    firstmonth {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // Months are indexed 0 to 11. The result is the first month with positive actual hours, or
        // -1 when no month has any. The locid and month arguments are not used.
        for (int m = 0; m < 12; m++) {
          if (data.getMonthlyResult(m, PublishedValueKeys.PUB_ACTUALHOURS) > 0) {
            return m;
          }
        }
        return -1.0;
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        // Not defined for more than one month at a time.
        ResultNotPublishedException.property(PublishedValueKeys.PUB_ACTUALHOURS);
        return 0.0;
      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_ACTUALHOURS};
      }

    },
    linklenm {
      @Override
      public double calculate(PublishedAnnualRecord rec, int locId, int month) throws ResultNotPublishedException {
        // This converts the overall link length from km to miles, whatever the location or month.
        return rec.getOverallValue(PublishedValueKeys.PUB_LINKLEN) / 1.609344;
      }

      public double calculate(PublishedAnnualRecord rec, int month) throws ResultNotPublishedException {
        return rec.getOverallValue(PublishedValueKeys.PUB_LINKLEN) / 1.609344;
      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_LINKLEN};
      }

    },
    spd {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // Not defined for a single location
        ResultNotPublishedException.property("spd");
        return 0.0;
      }

      @Override
      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        ComputerHelper ch = new ComputerHelper();
        return ch._SC_AverageAcrossLanes_WeightedByAADT(month, "FIXME", data);
      }

      public String[] getProperties() {
        return new String[]{};
      }
    },
    hedpctf {
      @Override
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // Not defined for a single location
        ResultNotPublishedException.property("hedpctf");
        return 0.0;
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        ComputerHelper ch = new ComputerHelper();
        return ch._SC_AverageAcrossLanes_WeightedByAADT(month, "FIXME", data);
      }

      public String[] getProperties() {
        return new String[]{};
      }

    },
    wgtfrt {
      public double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException {
        // A negative month selects the annual value instead of a monthly one.
        if (month >= 0) return data.getMonthlyValue(locid, month, PublishedValueKeys.PUB_FREIGHT);
        return data.getAnnualValue(PublishedValueKeys.PUB_FREIGHT);
      }

      public double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException {
        if (month >= 0) return data.getMonthlyValue(month, PublishedValueKeys.PUB_FREIGHT);

        // Try to get the annual value. Can throw exception
        try {
          // Annual freight may be unpublished, in which case the value is rebuilt from the monthly
          // values below.
          return data.getAnnualValue(PublishedValueKeys.PUB_FREIGHT);
        } catch (Exception e) {
          // Can construct from monthly data
          double[] values = new double[12];
          double[] hours = new double[12];
          double sumValueHours = 0;
          double totalHours = 0.0;
          // This forms an hours-weighted average. For example, 10 over 100 h and 20 over 300 h
          // give (1000 + 6000) / 400 = 17.5. A failure inside one month skips that month's
          // remaining locations only.
          for (int m = 0; m < 12; m++) {
            try {
              for (int locid : data.getLocIds()) {
                values[m] = data.getMonthlyValue(locid, m, PublishedValueKeys.PUB_FREIGHT);
                hours[m] = data.getMonthlyValue(locid, m, PublishedValueKeys.PUB_ACTUALHOURS);
                totalHours += hours[m];
                sumValueHours += values[m] * hours[m];
              }
            } catch (Exception e2) {
            }
          }
          // With no recorded hours there is nothing to weight, so the result is NaN.
          return (totalHours > 0) ? sumValueHours / totalHours : Double.NaN;
        }

      }

      public String[] getProperties() {
        return new String[]{PublishedValueKeys.PUB_FREIGHT, PublishedValueKeys.PUB_ACTUALHOURS};
      }
    };


    /**
     * Calculates for one location and month. Constants that do not support this throw
     * ResultNotPublishedException.
     */
    public abstract double calculate(PublishedAnnualRecord data, int locid, int month) throws ResultNotPublishedException;

    /**
     * Calculates one month's value across all locations.
     */
    public abstract double calculate(PublishedAnnualRecord data, int month) throws ResultNotPublishedException;

    /**
     * Lists the published keys this statistic reads, so callers know which values must be present.
     */
    public abstract String[] getProperties();

  }

  /**
   * Calculates a statistic for a month across all locations. Keys without special handling are
   * totalled across lanes. Any ResultNotPublishedException becomes NO_RESULT rather than
   * propagating.
   */
  public double calculate(int month, String statistic) {
    try {
      // Special cases
      if (statistic.equals(PublishedValueKeys.PUB_VKT)) return StatComputer.vkt.calculate(data, month);
      if (statistic.equals(PublishedValueKeys.PUB_VMT)) return StatComputer.vmt.calculate(data, month);
      if (statistic.equals(PublishedValueKeys.PUB_PERCENTCV)) return StatComputer.pctcv.calculate(data, month);
      if (statistic.equals("spd")) return StatComputer.spd.calculate(data, month);
      if (statistic.equals("hedpctf")) return StatComputer.hedpctf.calculate(data, month);
      if (statistic.equals(PublishedValueKeys.PUB_ANNUALTONNESC02)) return StatComputer.tonnescdx.calculate(data, month);
      if (statistic.equals(PublishedValueKeys.PUB_FIRSTMONTHDATA)) return StatComputer.firstmonth.calculate(data, month);
      if (statistic.equals(PublishedValueKeys.PUB_LINKLENM)) return StatComputer.linklenm.calculate(data, month);
      if(statistic.equals(PublishedValueKeys.PUB_FREIGHT)) return StatComputer.wgtfrt.calculate(data, month);
      
      ComputerHelper ch = new ComputerHelper();
      // This fallback sums across lanes, so it suits count-type statistics.
      return ch._SC_TotalValuesAcrossLanes(month, statistic, data);
    } catch (ResultNotPublishedException ex) {
      return PublishedRecordCalculator.NO_RESULT;
    }
  }

  public int accuracy(int month, String key) {
    ComputerHelper ch = new ComputerHelper();
    try {
      // The accuracy value is truncated to an int index. An unpublished value is reported as the
      // NOT_RATED index.
      return (int) ch._SC_AccuracyAcrossLanes(month, key, data);
    } catch (ResultNotPublishedException e) {
      return AnnualPublicationAccuracy.NOT_RATED.getIndex();
    }
  }

  public final double estimate(final String key, int year) throws Exception {
    // Estimation is not implemented; always returns 0.
    return 0;
  }

  public static double add(PublishedAnnualRecord rec1, PublishedAnnualRecord rec2, String key) {
    PublishedTrafficStatistic stat = PublishedTrafficStatistic.fromString(key);
    // Only count statistics are added, since they can be summed. Unknown keys and other value
    // types give NaN.
    if (stat == null || stat.valueType != PublishedTrafficStatistic.StatisticValueType.count) return Double.NaN;
    try {
      // A failure reading either record gives NaN, not an exception.
      return rec1.getOverallValue(key) + rec2.getOverallValue(key);
    } catch (Exception ex) {
      return Double.NaN;
    }
  }


}
