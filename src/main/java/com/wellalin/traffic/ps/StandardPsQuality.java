/*
 * Serves station quality-control work: daily and monthly QC statistics, corrections to raw mass
 * and time data, and QC charts built from tallies or per-vehicle steer masses. Storage of QC
 * statistics is handed to a StandardPsQualityFile instance, while vehicles, tallies, sites and
 * event logs are reached through the service's Ps object. init must run before any other call,
 * because it sets the shared service and initialises the file store. Chart methods first widen the
 * requested range to whole days, then stream tallies or vehicles into an observer or filter that
 * builds the series returned to the caller.
 */
package com.wellalin.traffic.ps;

import bias.app.log.ApplicationEvent;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.qa.QaVehClassTimeSeries;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;
import com.ixnovia.math.TimeSeries;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class StandardPsQuality extends PsBase implements PsQuality {
  // sub components:
  private StandardPsQualityFile psDS = new StandardPsQualityFile();

  protected StandardPsVehicle getPsV() {
    // The cast means any PsVehicle configured on the service must be a StandardPsVehicle, or this
    // throws ClassCastException.
    return (StandardPsVehicle) service.getPs().getPsVehicle();
  }

  private PsLogFiles getPsLogs() {
    return service.getPs().getPsLogFiles();
  }

  public void init(WimnetServiceImpl svc) throws Exception {
    service = svc;

    // Order matters: the service field is set first so the file store and the getters here all see
    // the same service.
    psDS.init(svc);
  }

  /**
   * If station string ID changed, delete the DS/QC data under the old name
   */
  public void updateStationId(User user, String oldStationId, String newStationId)
      throws Exception {
    psDS.updateStationId(user, oldStationId, newStationId);
  }

  /**
   * list dirs under 'DailyQC', or locations w/ raw data in the given day
   *
   */
  public String[] getStationsWithDSQCFiles(Calendar gc) throws Exception {
    return psDS.getStationsWithDSQCFiles(gc);
  }

  /**
   * how many days within a year have DQ
   */
  public int countDaysWithDSQCFiles(final int siteId, String stationId, int year)
      throws Exception {
    return psDS.countDaysWithDSQCFiles(siteId, stationId, year);
  }

  /**
   * get daily QC stats for the day, from flat file database
   */
  public StandardDailyQualityMetrics getDSQCMetrics(final int siteId, String stationId,
      final Calendar gc) throws Exception {
    return psDS.getDSQCMetrics(siteId, stationId, gc);
  } // end getDSQCMetrics()

  public StandardDailyQualityMetrics getDSQCMetricsForVirtual(TrafficMonitoringStation virtualStation,
      final Calendar gc) throws Exception {
    // The virtual station's result is built lane by lane, with lane i filled from the i-th logging
    // position.
    StandardDailyQualityMetrics result = new StandardDailyQualityMetrics(virtualStation,
        gc.getTimeInMillis(), -1);
    // which locations to load?
    int[] locIds = virtualStation.getLoggingPositions().toArray();
    TrafficMonitoringStation[] physicalStationsPerLocation = new TrafficMonitoringStation[locIds.length];
    for (int i = 0; i < locIds.length; i++) {
      // Each logging position is resolved to the physical station that records it, so data can be
      // copied from that station's own daily QC.
      TrafficMonitoringStation physicalStation = super.getPs().getPsSite()
          .getStation(PsSiteSingleStationSearchKey.BY_LOCID, locIds[i], false);
      physicalStationsPerLocation[i] = physicalStation;
    }
    // load physical stations' DS/QC, from which to copy data in...
    HashMap<String, StandardDailyQualityMetrics> metricsForStation = new HashMap<String, StandardDailyQualityMetrics>();
    for (int i = 0; i < locIds.length; i++) {
      // Several positions can belong to the same physical station, so metrics are cached by client
      // ID and each station's daily QC is loaded at most once. A null load is not cached and is
      // retried for the next position of that station.
      StandardDailyQualityMetrics m = metricsForStation
          .get(physicalStationsPerLocation[i].getClientID());
      if (m == null) {
        // load/cache
        m = getDSQCMetrics(physicalStationsPerLocation[i].getId(),
            physicalStationsPerLocation[i].getClientID(), gc);
        if (m != null) {
          metricsForStation.put(physicalStationsPerLocation[i].getClientID(), m);
        }
      }
      if (m != null) {
        StandardDailyQualityMetrics.LocationDailyQualityMetrics newData = m
            .getLaneFromLocId(locIds[i]);
        // A position with no data in its station's metrics leaves lane i of the result as
        // constructed.
        if (newData != null) {
          // overlay onto result
          result.getLaneCheck(i).overlay(newData);
        }
      }
    }
    return result;
  }

  public void writeDSQCFile(User user, String fileName, StandardDailyQualityMetrics metrics)
      throws Exception {
    psDS.writeDSQCFile(user, fileName, metrics);
  }

  public ArrayList<StandardDailyQualityMetrics> readDSQCFiles(final int siteId, String stationId,
      final Calendar gc) throws Exception {
    return psDS.readDSQCFiles(siteId, stationId, gc);
  }

  public StandardDailyQualityMetrics readDSQCFile(final int siteId, String stationId,
      final Calendar gc, String fileName) throws Exception {
    return psDS.readDSQCFile(siteId, stationId, gc, fileName);
  }

  /**
   * delete all quality data for one station from this day
   */
  public void deleteDay(User user, int siteId, String stationId, long time) throws Exception {
    psDS.deleteDay(user, siteId, stationId, time);
  }

  public void deleteDSFile(User user, int siteId, String stationId, long firstDate,
      String fileName) throws Exception {
    psDS.deleteDSFile(user, siteId, stationId, firstDate, fileName);
  }

  /**
   * Archive the file in the month folder.
   */
  public void writeMonthlyQCFile(User user, StandardMonthlyQualityMetrics metrics)
      throws Exception {
    psDS.writeMonthlyQCFile(user, metrics);
  }

  public StandardMonthlyQualityMetrics getMonthlyQCFile(String stationID, int year, int month)
      throws Exception {
    return psDS.getMonthlyQCFile(stationID, year, month);
  }

  // =======================================================
  // raw data alteration commands
  // =======================================================

  public PsQCAlterMasses createAlterMasses(User user, int locid, long fromDate, long toDate,
      double startmass, double endmass, double targetmass) throws Exception {
    // Builds a correction that averages masses across the whole date range; the work happens in
    // the returned object.
    return new PsQCAlterMasses_AverageAcrossDuration(user, locid, fromDate, toDate, targetmass,
        startmass, endmass, this);
  }

  public PsQCAlterMasses createAlterMassesExtreme(User user, int locid, long fromDate, long toDate,
      double targetmass, TargetSteerAxleVehicle targetvehicle) throws Exception {
    return new PsQCAlterMasses_IndividualDays(user, locid, fromDate, toDate, targetmass,
        targetvehicle, this);
  }

  public PsQCAlterMasses createAlterMassesFactorOneDay(User user, int locid, long fromDate,
      double multiplyFactor) throws Exception {
    // toDate is the trimmed day of fromDate moved forward one calendar day, so the factor covers a
    // single day; for example, fromDate at 14:00 gives a toDate of the trimmed day plus one day.
    GregorianCalendar gc = RawFmtUtils.trimDay(fromDate);
    gc.add(Calendar.DATE, 1);
    long toDate = gc.getTimeInMillis();
    PsQCAlterMasses_FactorOneDay finds = new PsQCAlterMasses_FactorOneDay(user, locid, fromDate,
        toDate, multiplyFactor, this);
    return finds;
  }

  public void shiftTallyTimes(User user, int locid, long fromtallyid, long totallyid, int hours)
      throws Exception {
    PsVehicleTallies psT = getPs().getPsVehicleTallies();

    WimnetTally from = psT.getTally(locid, fromtallyid);
    WimnetTally to = psT.getTally(locid, totallyid);

    // The two tallies may be given in either order; the IDs are swapped so that shiftTimes always
    // receives the earlier tally first.
    if (from.getTime() > to.getTime()) {
      long temp = fromtallyid;
      WimnetTally tv = from;

      fromtallyid = totallyid;
      from = to;

      totallyid = temp;
      to = tv;
    }

    psT.shiftTimes(user, locid, fromtallyid, totallyid, hours);
  }

  // TODO ? move shiftVehicleTimes() to PsVehicle
  public void shiftVehicleTimes(User user, int locid, long fromvehid, long tovehid, int hours)
      throws Exception {
    PsVehicle psV = getPsV();

    Vehicle from = psV.getVehicle(locid, fromvehid);
    Vehicle to = psV.getVehicle(locid, tovehid);

    // As with tallies, the vehicle IDs are swapped so the earlier vehicle comes first.
    if (from.getTime() > to.getTime()) {
      long temp = fromvehid;
      Vehicle tv = from;

      fromvehid = tovehid;
      from = to;

      tovehid = temp;
      to = tv;
    }

    // The span between the two vehicles is limited by the configured maximum export days, and
    // tooMuchDataExported is called with that limit and the actual span.
    int diff = TimeUtils.daysDifference(from.getTime(), to.getTime());
    if (diff > service.getConfiguration().getMaxExportDays())
      ThrowWimnetException.tooMuchDataExported(service.getConfiguration().getMaxExportDays(), diff);

    // Hours are converted to seconds here, so a shift of 2 hours passes 7200.
    psV.shiftTimes(user, locid, fromvehid, tovehid, hours * 3600);
  }

  // =======================================================
  // QC Reports/charts
  // =======================================================

  public QaVehClassTimeSeries getTwoClassComparison(final int locid, long from, long to,
      final int daybinwidth, final int class1, final int class2) throws Exception {
    return getTwoClassComparisonFromTallies(locid, from, to, daybinwidth, class1, class2);
  }

  /**
   * Rounds both ends down to midnight and then extends the end by one bin. For example, from day 1
   * 10:00 to day 3 08:00 with a width of 1 gives day 1 midnight to day 4 midnight, so the last day
   * gets its own bin. If the end falls on or before the start, the range becomes exactly one bin
   * long.
   */
  private long[] _makeTimes(long from, long to, final int daybinwidth) {
    GregorianCalendar gc = TimeUtils.newCalendar(from);
    TimeUtils.resetMidnight(gc);
    from = gc.getTimeInMillis();
    gc.setTimeInMillis(to);
    TimeUtils.resetMidnight(gc);
    to = gc.getTimeInMillis();
    if (to <= from)
      to = from + TimeUtils.MSEC_IN_DAY * daybinwidth;
    else
      to += TimeUtils.MSEC_IN_DAY * daybinwidth; // fix: 2 days can produce 1 datapoint if dates are
    // midnight
    long[] result = new long[2];
    result[0] = from;
    result[1] = to;
    return result;
  }

  private QaVehClassTimeSeries getTwoClassComparisonFromTallies(final int locid, long from,
      long to, final int daybinwidth, final int class1, final int class2) throws Exception {
    // ensure midnight timestamps
    long[] times = _makeTimes(from, to, daybinwidth);
    from = times[0];
    to = times[1];

    // Class numbers index CLASS_TALLY_TAGS directly, so each must be a valid index into that
    // array.
    String[] tallyProps = new String[] {
        StandardTallyProperties.CLASS_TALLY_TAGS[class1],
        StandardTallyProperties.CLASS_TALLY_TAGS[class2] };
    // The observer gathers the tallies that getTallies streams to it for the widened range and
    // builds the two-class series, which is read from its result field afterwards.
    TallyObserverImpl vc = new TallyObserverImpl(from, to, daybinwidth, class1, class2);
    PsVehicleTallies.PsExportTallies export = getPs().getPsVehicleTallies().getProducer(locid, null);
    export.getTallies(from, to, true, tallyProps, true, vc);
    return vc.result;
  }

  /**
   * add any vehicles w/ zero steer to the chart
   */
  public TimeSeries getAverageSteers(final int locid, long from, long to, final int daybinwidth,
      final TargetSteerAxleVehicle target_vehicle, final int target_value,
      final boolean addIfZeroWeight, final boolean excludeTaggedVehicles) throws Exception {
    // A bin width of zero or less would give an empty or reversed range, so it is rejected before
    // any data is read.
    if (daybinwidth <= 0)
      throwException("Bin width not allowed", daybinwidth);

    GregorianCalendar gc = TimeUtils.newCalendar(from);
    TimeUtils.resetMidnight(gc);
    from = gc.getTimeInMillis();
    gc.setTimeInMillis(to);
    TimeUtils.resetMidnight(gc);
    to = gc.getTimeInMillis();
    // Same midnight widening as _makeTimes.
    if (to <= from)
      to = from + TimeUtils.MSEC_IN_DAY * daybinwidth;
    else // fix: 2 days can produce 1 datapoint if dates are midnight
      to += TimeUtils.MSEC_IN_DAY * daybinwidth;

    final SteerWeightTimeSeriesFilter filter = new SteerWeightTimeSeriesFilter(from, to, daybinwidth,
        addIfZeroWeight, excludeTaggedVehicles);
    getAverageSteers(locid, from, to, target_vehicle, target_value, filter);
    return filter.ts;
  }

  /**
   * The target picks how vehicles are selected, by vehicle class when it has one and otherwise by
   * axle and axle-group counts; each matching vehicle is passed to the given filter.
   */
  public void getAverageSteers(final int locid, long from, long to,
      final TargetSteerAxleVehicle target_id, final int target_value, VehicleFilter result)
      throws Exception {
    if (target_id.hasVehicleClass())
      getPsV().get_ByVehicleClass(locid, from, to, target_id.getVehicleClass(), result);
    else
      getPsV().get_ByAxlesAndGroups(locid, from, to, target_id.getNumAxles(),
          target_id.getNumAxleGroups(), result);
  }

  /**
   * Collects the steer masses of the vehicles it receives into a time series binned by day width.
   */
  public class SteerWeightTimeSeriesFilter extends VehicleFilter {
    private TimeSeries ts;
    private boolean addIfZeroWeight;
    private final boolean excludeTaggedVehicles;

    public SteerWeightTimeSeriesFilter(long from, long to, final int daybinwidth,
        boolean addIfZeroWeight, boolean excludeTaggedVehicles) throws Exception {
      ts = new TimeSeries(from, to, daybinwidth, 0.0, 10, 1D);
      this.addIfZeroWeight = addIfZeroWeight;
      this.excludeTaggedVehicles = excludeTaggedVehicles;
    }

    public TimeSeries getTimeSeries() {
      return ts;
    }

    public boolean doFilter(Vehicle veh) throws Exception {
      // When excludeTaggedVehicles is set, a vehicle with a positive tag is skipped, and so is one
      // with zero or negative steer mass unless addIfZeroWeight is set.
      if (this.excludeTaggedVehicles && (veh.getTransmetrictag() > 0)) {
        return true;
      }
      if ((this.addIfZeroWeight == false) && (veh.getSteerMass() <= 0D)) {
        return true;
      }
      // Steer mass is scaled by 1000 before it is added at the vehicle's time.
      this.ts.add(veh.getTime(), veh.getSteerMass() * 1000);
      return true;
    }
  }

  // =======================================================
  // History Log / Audit records
  // =======================================================

  public Collection<ApplicationEvent> getCommentsForTally(int locid, long tallyid) throws Exception {
    // Comments are looked up as "updatetally" events keyed by location and tally ID, for example
    // "12:345" for location 12 and tally 345.
    return getPsLogs().getEvents("updatetally",
        "" + locid + ":" + tallyid);
  }

  public String toString() {
    return "PsQuality";
  }

} // end class StandardPsQuality
