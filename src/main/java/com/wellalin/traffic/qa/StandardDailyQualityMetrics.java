/*
 * Collects one station's quality-check figures for a single day, held as hourly counters in one
 * inner object per lane, and saves or restores them as key=value text. Lanes fill their counters
 * through checkVehicle, which takes one vehicle at a time, and addTally, which takes hourly tally
 * records. The outer object sums the lanes into day totals, hourly percentages and directional
 * splits, and compares them with last year's reference values set through setLastValues. QCStream
 * writes each field under a fixed key, with lane keys prefixed loc_N., and rebuilds an object from
 * those keys. Alerts are kept both for the station and for each lane, and lane queries combine the
 * two.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPosition.LoggingPositionFlow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.ixnovia.apputils.TProperties;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

/**
 * One day of quality metrics for one station, ordered by the station's client ID so that sorted
 * lists group entries by station.
 */
public class StandardDailyQualityMetrics implements CommonDailyQualityMetrics, Comparable<StandardDailyQualityMetrics>
{
    //internal record of files.
    public long fileId;
    /**
     * Set by the constructors and round-tripped through the filteredvol and filteredcls keys;
     * nothing else in this class reads them.
     */
    public boolean timeFiltered_Vol;
    public boolean timeFiltered_Class;

    //specification of day covered
    public long fromDate, toDate;
    /**
     * Derived from fromDate by setDay. dayOfWeek is shifted to 0 = Sunday through 6 = Saturday,
     * and month keeps Calendar's zero-based numbering, so January is 0; both index the
     * published-record lookups in setLastValues.
     */
    public int dayOfWeek, dayOfMonth,  month, year;

    //lane data inputs.
    private LocationDailyQualityMetrics[] laneChecks;
    
    //records the calc year, and last stored values
    public int yearOfCalculation;
    /**
     * Last year's reference values for this day, filled only through setLastValues, which replaces
     * NaN inputs with defaults before they are stored here.
     */
    public double lastSplit,
            lastVolumeMonth,
            lastVolumeDayForMonth;
    /**
     * Copied element by element in setLastValues. Both the published-record overload and convert
     * pass an all-zero array, so it holds other values only when the seven-argument overload is
     * called directly with them.
     */
    public final int[] lastVolume24 = new int[24];
    public double lastTruckMonth,
            lastTruckDayForMonth;
    
    /**
     * Station-level alerts; each lane also reads this list through its parent in
     * getAllChecksOnThisLane.
     */
    private final QualityAlertList alerts = new QualityAlertList();
    public transient int taggedLocId;
    /**
     * Supplies the identifiers, the lane positions and the volume/class/WIM flags; construct sizes
     * laneChecks from station.size().
     */
    private TrafficMonitoringStation station;

    public VehicleClassifier getVC() {
        return null;
    }

    
    /**
     * Needs station to be set, which construct does; compareTo and matchesClientId both rely on
     * this.
     */
    public String getStationId() {
        return station.getClientID();
    }
    public String getLoggerSiteId() {
        return station.getLoggerSiteId();
    }
    public String getCommentForGroupEntry() {
        return station.getCommentForGroupEntry();
    }
    //////////////////////////////////////////////////
    //static methods.
    public static StandardDailyQualityMetrics load(File f) throws Exception {
        QCStream qc = new QCStream();
        return qc.readDataFile(f);
    }
    /**
     * The first file forms the base and each later file is overlaid lane by lane, matched by
     * locid, so hours that hold tallies in a later file replace the base's hours. For example, a
     * file covering hours 0–11 followed by one covering hours 12–23 gives a full 24-hour day. The
     * array must hold at least one file.
     */
    public static StandardDailyQualityMetrics load(File[] f) throws Exception {
        StandardDailyQualityMetrics result = load(f[0]);
        for (int i = 1; i < f.length; i++) {
            StandardDailyQualityMetrics next = load(f[i]);
            result.overlay(next);
        }
        return result;
    }
    /**
     * Builds an object from properties that are already parsed, using the same rules as a file
     * load; null or empty properties give null.
     */
    public static StandardDailyQualityMetrics load(Properties props) throws Exception {
        QCStream qc = new QCStream();
        return qc.convert(props);
    }

    /**
     * QCStream keeps only number formatters and no per-object state, so a fresh instance per call
     * is enough.
     */
    public QCStream getFileStorage() {
        return new QCStream();
    }

    //////////////////////////////////////////////
    //lane object as inner clas
    public static class LocationDailyQualityMetrics implements CommonDailyQualityMetrics
    {
        /**
         * Number of class rows in classVols. addTally drops classes at or above this limit and
         * getClassVolume reports 0 for them.
         */
        public static final int MAX_CLASS = 20;
        /**
         * Owner that gives access to the station's positions, the day's time window and the
         * station-level alerts.
         */
        private StandardDailyQualityMetrics parent;

        //old QC checks.
        private QaStandardVehCheck vehCheck;

        /**
         * locid is the key that getLaneFromLocId, overlay, matches and the location alerts use to
         * find this lane.
         */
        private int locid, channel;
        public boolean hasWIMChecks;
        public boolean hasClassChecks;
        public double speed;
        /**
         * These four values are copied from the arguments of setProperties; _dir falls back to
         * NORTH when the direction code cannot be converted.
         */
        private LanePurpose _MainFrontRamp;
        private Compass _dir;
        private int _lane;
        private LoggingPositionFlow flow;

        public int getId() {
            return locid;
        }
        public int getChannel() {
            return channel;
        }

        //storage.
        public final int[] VehiclesLessThan2Axles = new int[24];
        public final int[] VehiclesMoreThan9Axles = new int[24];
        public final int[] class9s = new int[24];
        /**
         * Per-lane time-filter flag that is only written to and read from the stored file.
         */
        public boolean timeFiltered;
        /**
         * Number of tally records added for each hour. A value above 0 marks an hour as recorded,
         * both for the hour counts and for the overlay test.
         */
        public final int tallies[] = new int[24];
        /**
         * Vehicle counts summed from the tallies for each hour.
         */
        public final int volumes[] = new int[24];
        /**
         * Each hour's sum of class counts for the classes the classifier reports as commercial.
         */
        public final int trucks[] = new int[24];
        
        //classes.
        public final int classVols[][] = new int[MAX_CLASS][24];
        
        //WIM checks.
        public double[] sumSteerWeightClass9 = new double[24];
        public double[] sumGrossWeightClass9 = new double[24];
        public double[] sumBCAxleSpaceClass9 = new double[24];

        /**
         * Within this class these arrays are filled only when convert reads them from a file; the
         * total getters use them only while vehCheck is null.
         */
        public int[] numberOfMinAxleFailures = new int[24];
        public int[] numberOfMaxAxleFailures = new int[24];
        public int[] numberOfMinAxleWeightFailures = new int[24];
        public int[] numberOfMaxAxleWeightFailures = new int[24];
        public int[] numberOfMinAxleLengthFailures = new int[24];
        public int[] numberOfMaxAxleLengthFailures = new int[24];

        public int[] numberOfWheelbaseMinFailures = new int[24];
        public int[] numberOfWheelbaseMaxFailures = new int[24];

        /**
         * vbvCount counts every vehicle passed to checkVehicle per hour, and vbvTagged counts
         * those whose QA flag is false.
         */
        public int[] vbvCount = new int[24];
        public int [] vbvTagged = new int[24];
        /**
         * Indexed directly by the vehicle's QA status code. The increment sits outside the try in
         * checkVehicle, so a code outside 0–99 throws to the caller. This array is neither written
         * to file nor overlaid.
         */
        public int[] vbvQAErrorsWithStatus = new int[100];

        //alert linked..
        private QualityAlertList alerts = new QualityAlertList();

        public LocationDailyQualityMetrics(StandardDailyQualityMetrics owner) {
            parent = owner;
        }

        /**
         * Writes the given values into the station's LoggingPosition at parantStationLocIndex and
         * mirrors them in this lane's fields, so station and lane agree. The index must be a valid
         * position in the parent's station.
         */
        public void setProperties(int parantStationLocIndex,  //is the index under this in station.
                int locId, int channel, int direction, int lane, 
                LanePurpose MainFrontRamp, LoggingPositionFlow flow, double speedKph, 
                boolean hasClassChecks, boolean hasWIMChecks)
        {
            LoggingPosition lp = parent.getStation().getPosition(parantStationLocIndex);
            lp.setId(locId);
            parent.getStation().setPositionChannel(lp, channel);
            lp.setDirectionTo(direction);
            lp.setMainFrontRamp(MainFrontRamp);
            lp.setLane(lane);
            lp.setHasClassWIM(hasClassChecks, hasWIMChecks);
            lp.setSpeed(speedKph);
            
            locid = locId;
            this.channel = channel;
            this.hasWIMChecks = hasWIMChecks;
            this.hasClassChecks = hasClassChecks;
            speed = speedKph;
           

            // An unknown direction code does not fail the call; the lane is treated as NORTH
            // instead.
            try {
                _dir = Compass.fromCode(direction);
            } catch (Exception ex) {
                _dir = Compass.NORTH();
            }
            _lane = lane;
            _MainFrontRamp = MainFrontRamp;
            this.flow = flow;
        }
        /**
         * Reads every field from an existing position and passes it to the full overload, which
         * then writes the same values back into the station's position at that index.
         */
        public void setProperties(int parantStationLocIndex, LoggingPosition lp, boolean hasClassChecks, boolean hasWIMChecks) {
            setProperties(parantStationLocIndex, 
                    lp.getId(), lp.getChannel(),
                    lp.getDirection(true), lp.getLaneAsInt(),
                    lp.getMFR(), lp.getFlow(),
                    lp.getSpeed(), hasClassChecks, hasWIMChecks);
        }

        //methods
        private void init() throws Exception {
            vehCheck = new QaStandardVehCheck();
            vehCheck.setLocId(locid);
            vehCheck.setCheckTypes(null, true, true, false, null);
            
            vehCheck.init(parent.getStation(), (TProperties) null);
        }
        /**
         * Sorts one vehicle into the hourly counters of its local hour. A vehicle counts toward
         * class 9 only when it has class 9, five or more axles, and a spacing on axle 1 at or
         * above MIN_CLASS9_FIRST_AXLE_SPACING. For example, with a minimum of 3.0, a five-axle
         * class 9 vehicle with spacing 3.2 is counted, while one with spacing 2.8 is not.
         */
        public void checkVehicle(Vehicle vehicle, double MIN_CLASS9_FIRST_AXLE_SPACING) throws Exception {
            //WIM datas
            int hour = TimeUtils.newCalendar(vehicle.getTime()).get(Calendar.HOUR_OF_DAY);
            // vbvCount is incremented before the try, so a vehicle that throws during the checks
            // is still counted.
            vbvCount[hour]++;
            
            
            // Any exception, such as a missing axle, skips the rest of the checks for this vehicle
            // without aborting the call; the QA tagging below still runs.
            try {
                if (vehicle.numberOfAxles() < 2) {
                    VehiclesLessThan2Axles[hour]++;
                } else if (vehicle.numberOfAxles() > 9) {
                    VehiclesMoreThan9Axles[hour]++;
                } //else ok.

                if (vehicle.getVehicleClass() == 9) {
                    if (vehicle.numberOfAxles() >= 5) {
                        if (vehicle.getAxle(1).getSpacing() >= MIN_CLASS9_FIRST_AXLE_SPACING) { //steer axle check.
                            class9s[hour]++;
                            // Three running sums per hour: the whole vehicle's mass, the spacing
                            // on axle 2 and the mass on axle 0.
                            sumGrossWeightClass9[hour] += vehicle.getMass();
                            sumBCAxleSpaceClass9[hour] += vehicle.getAxle(2).getSpacing();
                            sumSteerWeightClass9[hour] += vehicle.getAxle(0).getMass();
                        }
                    }
                }
                
                // The standard check runs only after init() has created it.
                if (vehCheck != null) vehCheck.doFilter(vehicle);
            } catch (Exception e) {

            }
            
            
            // A vehicle whose QA flag is false is counted both by its status code and in its
            // hour's tagged total.
            if (!vehicle.getQA()) {
                vbvQAErrorsWithStatus[vehicle.getQAStatus()]++;
                vbvTagged[hour]++;
            }
        }

        /**
         * Counts the hours with at least one tally; tallies in hours 0 to 11 only, for example,
         * give 12.
         */
        public int getHoursRecorded() {
            int result = 0;
            int[] tallies = getTalliesRecorded();
            for (int hour = 0; hour < 24; hour++) {
                if (tallies[hour] > 0) result++;
            }
            return result;
        }
        /**
         * Returns a flag for each hour, 1 if it had any tally and 0 if not, rather than the tally
         * counts themselves.
         */
        public int[] getTalliesRecorded() {
            int[] hours = new int[24];
                for (int hour = 0; hour < 24; hour++) {
                    if (tallies[hour] > 0) hours[hour]++;
                }
            return hours;
        }

        public int getClass9s() {
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += class9s[hour];
            return result;
        }
        /**
         * Mean spacing over the counted class 9 vehicles, or 0 when there are none. For example,
         * two trucks whose spacing sum is 6.4 give 3.2.
         */
        public double getClass9_AverageBCSpacing() {
            int num9 = getClass9s();
            if (num9 < 1) return 0;
            double numerator = 0;
            for (int hour = 0; hour < 24; hour++) numerator += sumBCAxleSpaceClass9[hour];
            return numerator / num9;
        }
        /**
         * Same averaging as the spacing method, applied to gross mass.
         */
        public double getClass9_AverageGrossWeight() {
            int num9 = getClass9s();
            if (num9 < 1) return 0;
            double numerator = 0;
            for (int hour = 0; hour < 24; hour++) numerator += sumGrossWeightClass9[hour];
            return numerator / num9;
        }
        /**
         * Same averaging, applied to the axle 0 mass sums.
         */
        public double getClass9_AverageSteerWeightTn() {
            int num9 = getClass9s();
            if (num9 < 1) return 0;
            double numerator = 0;
            for (int hour = 0; hour < 24; hour++) numerator += sumSteerWeightClass9[hour];
            return numerator / num9;
        }

        /**
         * With a vehicle check present, this returns its whole-day count of vehicles with at most
         * 1 axle and ignores the hourly array.
         */
        public int getVehiclesLessThan2Axles() {
            if (vehCheck != null) return vehCheck.getCountOfVehiclesWithAtMostAxles(1);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += VehiclesLessThan2Axles[hour];
            return result;
        }
        /**
         * With a vehicle check present, this returns its count of vehicles with 10 or more axles.
         */
        public int getVehiclesMoreThan9Axles() {
            if (vehCheck != null) return vehCheck.getCountOfVehiclesWithAtLeastAxles(10);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += VehiclesMoreThan9Axles[hour];
            return result;
        }

        /**
         * Each of these totals follows the same rule: the vehicle check's error count for the
         * matching rule when a check exists, otherwise the sum of the 24 hourly values.
         */
        public int getTotalMinAxleFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.MINAXLE);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMinAxleFailures[hour];
            return result;
        };
        public int getTotalMaxAxleFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.MAXAXLE);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMaxAxleFailures[hour];
            return result;
        };
        public int getTotalMinAxleWeightFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.MINAXLEWEIGHT);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMinAxleWeightFailures[hour];
            return result;
        };
        public int getTotalMaxAxleWeightFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.MAXAXLEWEIGHT);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMaxAxleWeightFailures[hour];
            return result;
        }
        /**
         * Sum of the minimum and maximum totals, so it follows the same check-or-array choice as
         * each of its parts.
         */
        public int getTotalAxleWeightFailures(){
            return getTotalMinAxleWeightFailures() + getTotalMaxAxleWeightFailures();
        };
        public int getTotalMinAxleLengthFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.UNDERAXLELENGTH);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMinAxleLengthFailures[hour];
            return result;
        };
        public int getTotalMaxAxleLengthFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.OVERAXLELENGTH);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfMaxAxleLengthFailures[hour];
            return result;
        };
        public int getTotalAxleLengthFailures(){
            return getTotalMinAxleLengthFailures() + getTotalMaxAxleLengthFailures();
        }

        /**
         * Same choice, using the minimum-wheelbase rule or its hourly array.
         */
        public int getTotalWheelbaseMinFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.WHEELBASEMIN);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfWheelbaseMinFailures[hour];
            return result;
        }
        public int getTotalWheelbaseMaxFailures(){
            if (vehCheck != null) return vehCheck.getErrorCount(FileQCRule.WHEELBASEMAX);
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += numberOfWheelbaseMaxFailures[hour];
            return result;
        }
        /**
         * Sum of the minimum and maximum wheelbase totals.
         */
        public int getTotalWheelbaseFailures(){
            return getTotalWheelbaseMinFailures() + getTotalWheelbaseMaxFailures();
        }

        /**
         * Each tally adds one to tallies[hour] and its vehicle count to volumes[hour]; the tally's
         * hour must be in 0–23. With a classifier, every class from 0 to vc.getMaximum() is added.
         * For example, a maximum of 14 covers classes 0 to 14.
         */
        public void addTally(WimnetTally tally, VehicleClassifier vc) {

            tallies[tally.getHour()]++;
            volumes[tally.getHour()] += tally.getVehCount();
            if (vc != null) {
                //this inner loop (vehClass) could be modified to only cover commercial & heavy vehicle classes
                for(int vehClass=0 ; vehClass < vc.getMaximum() + 1  ; vehClass++) {
                    // A class at or above MAX_CLASS has no row and is silently dropped from
                    // classVols.
                    try {
                        classVols[vehClass][tally.getHour()] += tally.getVehClassCount(vehClass);
                    } catch(ArrayIndexOutOfBoundsException e) {
                        //we don't have tracking for class "vehClass" so do nothing
                    }

                    // This step sits outside the try, so a commercial class at or above MAX_CLASS
                    // still adds to trucks even though it has no classVols row.
                    if (vc.isCommercial(vehClass)) {
                            trucks[tally.getHour()] += tally.getVehClassCount(vehClass);
                    }
                }
            }
            
        }

        /**
         * For each hour in which the other lane has tallies, this lane's hourly counters are
         * replaced, not added to. Hours without tallies in the other lane are left unchanged. For
         * example, if this lane has 50 vehicles at hour 8 and the other has 60, the result is 60.
         * timeFiltered and the QA status counts are not copied.
         */
        public void overlay(LocationDailyQualityMetrics metrics) {
            for (int hour = 0; hour < 24; hour++) {
                if (metrics.tallies[hour] > 0) {
                    tallies[hour] = metrics.tallies[hour];
                    volumes[hour] = metrics.volumes[hour];
                    trucks[hour] = metrics.trucks[hour];;
                    VehiclesLessThan2Axles[hour] = metrics.VehiclesLessThan2Axles[hour];
                    VehiclesMoreThan9Axles[hour] = metrics.VehiclesMoreThan9Axles[hour];
                    class9s[hour] = metrics.class9s[hour];
                    for(int i=0; i < MAX_CLASS; i++) {
                        classVols[i][hour] = metrics.classVols[i][hour];
                    }
                    sumSteerWeightClass9[hour] = metrics.sumSteerWeightClass9[hour];
                    sumGrossWeightClass9[hour] = metrics.sumGrossWeightClass9[hour];
                    sumBCAxleSpaceClass9[hour] = metrics.sumBCAxleSpaceClass9[hour];
                    numberOfMinAxleFailures[hour] = metrics.numberOfMinAxleFailures[hour];
                    numberOfMaxAxleFailures[hour] = metrics.numberOfMaxAxleFailures[hour];
                    numberOfMinAxleWeightFailures[hour] = metrics.numberOfMinAxleWeightFailures[hour];
                    numberOfMaxAxleWeightFailures[hour] = metrics.numberOfMaxAxleWeightFailures[hour];
                    numberOfMinAxleLengthFailures[hour] = metrics.numberOfMinAxleLengthFailures[hour];
                    numberOfMaxAxleLengthFailures[hour] = metrics.numberOfMaxAxleLengthFailures[hour];
                    numberOfWheelbaseMinFailures[hour] = metrics.numberOfWheelbaseMinFailures[hour];
                    numberOfWheelbaseMaxFailures[hour] = metrics.numberOfWheelbaseMaxFailures[hour];

                    vbvCount[hour] = metrics.vbvCount[hour];
                    vbvTagged[hour] = metrics.vbvTagged[hour];
                }
            }
        }

       
        /**
         * Sum of all 24 hourly volumes.
         */
        public int getTotalVolume() {
            int result = 0;
            for (int i = 0; i < volumes.length; i++) result += volumes[i];
            return result;
        }
        /**
         * Classes at or above MAX_CLASS return 0; a negative class throws.
         */
        public int getClassVolume(int vehClass) {
            if (vehClass >= MAX_CLASS) return 0;
            int result = 0;
            for (int hour = 0; hour < 24; hour++) result += classVols[vehClass][hour];
            return result;
        }
        /**
         * Sum of the 24 hourly truck counts.
         */
        public int getTruckVolume() {
            int result = 0;
            for (int hour = 0; hour < trucks.length; hour++) result += trucks[hour];
            return result;
        }

        /**
         * Trucks as a share of all vehicles; 150 trucks out of 1000 vehicles gives 0.15, and no
         * volume gives 0.0.
         */
        public double getTruckFraction() {
            double vol = this.getTotalVolume();
            return vol > 0 ? getTruckVolume() / vol : 0.0;
        }

        //old compatibility criteria.
        public final int getDirection() {
            return _dir.code();
        }
        public int getLaneAsInt() {
            return _lane;
        }
        public LanePurpose getPurpose() {
            return _MainFrontRamp;
        }
        public boolean isDirection1() {
            return _dir.positiveDirection();
        }
        public boolean isDirection2() {
            return _dir.negativeDirection();
        }
        /**
         * True when the time falls within the parent's day and the location ID equals this lane's
         * locid.
         */
        public boolean matches(long time, int _locid) {
            return (parent.matchesTime(time) && locid == _locid);
        }
        public boolean hasWIMChecks() {
            return hasWIMChecks;
        }
        public boolean hasClassChecks() {
            return hasClassChecks;
        }

        public boolean hasAffectsLocationAlert() {
            return alerts.hasAffectsLocationAlert();
        }

        //use these for output.
        public QualityAlertList getAlertsAffectingThisLocation() {
            return alerts;
        }
        /**
         * Returns a new list made of this lane's own alerts plus the station alerts that check a
         * location whose ID equals this lane's locid. Adding to or removing from the result does
         * not change either stored list.
         */
        public QualityAlertList getAllChecksOnThisLane() {
            QualityAlertList result = new QualityAlertList();
            result.addAll(alerts);
            for (QualityAlert qa : parent.alerts) {
                if (qa.checksLocation() && qa.locationAffected() == locid) {
                    result.add(qa);
                }
            }
            return result;
        }
        /**
         * Clears only this lane's list; the parent's clearAlerts clears its own list and then
         * calls this for every lane.
         */
        public void clearAlerts() {
            alerts.clear();
        }
        @Override
        public void addAlert(QualityAlert alert) {
            alerts.add(alert);
        }

        public StandardDailyQualityMetrics getParent() {
            return parent;
        }
    }



    //constructors
    public StandardDailyQualityMetrics(TrafficMonitoringStation station, long startOfDay, long fileId) {
        construct(station, false, false, startOfDay, fileId);
    }

    /**
     * Rebuilds a station from stored fields for convert. isVolClsWIM must hold at least three
     * entries, read in the order volume, class, WIM.
     */
    protected StandardDailyQualityMetrics(
            String clientId,
            String loggerId,
            int siteId,
            String primaryRegionName,
            String stationRoad,
            String commentForGroup,
            int roadClass,
            String stationDesc,
            boolean timeFiltered_Vol,
            boolean timeFiltered_Class,
            long startOfDay,
            boolean permOrShortTerm,
            boolean[] isVolClsWIM,
            int numberOfLanes,
            long fileId) {
        // The station is built with numberOfLanes positions, and construct makes one lane object
        // per position.
        station = new TrafficMonitoringStation(numberOfLanes);
        station.setClientID(clientId);
        station.setLoggerSiteId(loggerId);
        station.setId(siteId);
        station.setDefaultPrimaryRegion(primaryRegionName);
        station.setRoad(stationRoad);
        station.setCommentForGroupEntry(commentForGroup);
        station.setDescription(stationDesc);
        station.setRoadClass(roadClass);
        station.setVolClassWIM(permOrShortTerm, isVolClsWIM[0], isVolClsWIM[1], isVolClsWIM[2]);

        construct(station, timeFiltered_Vol, timeFiltered_Class, startOfDay, fileId);
    }

    /**
     * The station must be set before the lanes are built, because each lane's setProperties
     * reaches the station's positions through getStation().
     */
    private void construct(TrafficMonitoringStation stn, boolean timeFilteredVol, boolean timeFilteredClass, long startOfDay, long fileID) {
        timeFiltered_Vol = timeFilteredVol;
        timeFiltered_Class = timeFilteredClass;
        fileId = fileID;
        setDay(startOfDay);
        setStation(stn);
        
        laneChecks = new LocationDailyQualityMetrics[stn.size()];
        for (int i = 0; i < laneChecks.length; i++) {
            laneChecks[i] = new LocationDailyQualityMetrics(this);

            // Every lane takes its class and WIM flags from the station as a whole, not from the
            // position.
            laneChecks[i].setProperties(i, stn.getPosition(i), stn.isClassStation(), stn.isWIMStation());
        }
    }

    /**
     * Replaces the station reference only; laneChecks keeps the lanes built for the earlier
     * station.
     */
    public void setStation(TrafficMonitoringStation station) {
        this.station = station;
    }

    public TrafficMonitoringStation getStation() {
        return station;
    }

    /**
     * Creates the standard vehicle check for every lane. Until it runs, checkVehicle skips the
     * standard checks and the totals come from the hourly arrays.
     */
    public void init() throws Exception {
        for (int i = 0; i < laneChecks.length; i++) {
            laneChecks[i].init();
        }
    }
    public Date getDate() {
        return new Date(fromDate);
    }
    /**
     * True only when the station has an archive date and this day starts on or after it.
     */
    public boolean isArchived() {
        return station.getArchiveDate() > 0 && fromDate >= station.getArchiveDate();
    }
    /**
     * Sets a half-open window [f, f + MSEC_IN_DAY) that matchesTime uses, then derives the
     * calendar fields from f.
     */
    public void setDay(long f) {
        fromDate = f;
        toDate = f + TimeUtils.MSEC_IN_DAY;

        GregorianCalendar gc = TimeUtils.newCalendar(fromDate);
        dayOfWeek = gc.get(Calendar.DAY_OF_WEEK) - 1;
        dayOfMonth = gc.get(Calendar.DAY_OF_MONTH);
        month = gc.get( Calendar.MONTH);
        year = gc.get(Calendar.YEAR);
    }

    /**
     * Replaces the first lane with this locid by a fresh one, so its counters and alerts are reset
     * and its vehicle check is gone until init() runs again. Pointing the lookup cache at the new
     * lane keeps getLaneFromLocId from returning the discarded object.
     */
    public void clearLocation(int locId) {
        for (int i = 0; i < laneChecks.length; i++) {
            if (laneChecks[i].locid == locId) {
                laneChecks[i] = new LocationDailyQualityMetrics(this);
                laneChecks[i].setProperties(i, station.getPosition(i), station.isClassStation(), station.isWIMStation());
                lastLaneChecked = laneChecks[i];
                break;
            }
        }
    }

    /**
     * An hour counts once if any lane has tallies in it; two lanes both recording hour 5 still add
     * only one.
     */
    public int getHoursRecorded() {
        int result = 0;
        int[] tallies = getTalliesRecorded();
        for (int hour = 0; hour < 24; hour++) {
            if (tallies[hour] > 0) result++;
        }
        return result;
    }
    /**
     * Stops scanning lanes for an hour at the first lane with tallies, so each entry is 0 or 1.
     */
    public int[] getTalliesRecorded() {
        int[] hours = new int[24];
            for (int hour = 0; hour < 24; hour++) {
                for (int i = 0; i < laneChecks.length; i++) {
                    LocationDailyQualityMetrics lc = getLaneCheck(i);
                    if (lc.tallies[hour] > 0) {
                        hours[hour]++;
                        break;
                    }
                }
                
            }
        return hours;
    }


    public int getHoursIncludeOverlaps() {
        return 0;
    }

    /**
     * Each hour's volume summed over all lanes.
     */
    public int[] getHourlyVolumesAsInt() {
        int[] result = new int[24];
        for (int hour = 0; hour < 24; hour++) {
            for (int i = 0; i < laneChecks.length; i++) {
                LocationDailyQualityMetrics lc = getLaneCheck(i);
                result[hour] += lc.volumes[hour];
            }
        }
        return result;
    }
    public double [] getHourlyPctSplits() {
        return getHourlyPctSplit(true);
    }

    /**
     * Raw volumes, summed over all lanes, for classes 0 to 14 only; these are counts, not
     * fractions.
     */
    public double [] getClassMix() {
        double[] result = new double[15];
        for (int classId=0; classId < result.length; classId++) { //eeep change to dynamic.
            result[classId] += getClassVolume(classId);
        }
        return result;
    }


    /**
     * Truck percentage for each hour over all lanes, for example 40 trucks in 400 vehicles giving
     * 10.0. Hours without volume stay 0.
     */
    public double [] getHourlyPctTrucks() {
        double[] result = new double[24];
        for (int hour = 0; hour < 24; hour++) {
                int vols = 0;
                int trucks = 0;
                for (int i = 0; i < laneChecks.length; i++) {
                    LocationDailyQualityMetrics lc = getLaneCheck(i);
                    trucks += lc.trucks[hour];
                    vols += lc.volumes[hour];
                }

                if (vols > 0) result[hour] = 100.0 * trucks / vols;
        }
        return result;
    }

    /**
     * Direction 1 lanes add to sums[0] and every other lane adds to sums[1]; each hour's result is
     * direction 1's share as a percentage. For example, 300 against 200 gives 60.0. An hour with
     * nothing in sums[1] gives 100, even when sums[0] is also empty.
     */
    private double [] getHourlyPctSplit(boolean allOrTrucks) {
        double[][] sums = new double[2][24];
        double [] result;
        double scale = 100;
        
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);

            if (lc.isDirection1()) {
                for (int h = 0; h < 24; h++) {
                    sums[0][h] += (allOrTrucks ? lc.volumes[h] : lc.trucks[h]);
                }
            } else {
                for (int h = 0; h < 24; h++) {
                    sums[1][h] += (allOrTrucks ? lc.volumes[h] : lc.trucks[h]);
                }
            }

        }
        //compare & record the result.
        result = new double[24];
        for (int h = 0; h < 24; h++) {
            if (sums[1][h] > 0) result[h] = scale * sums[0][h] / (sums[1][h] + sums[0][h]);
            else result[h] = scale;
        }
        return result;
    }
    /**
     * Same split, using hourly truck counts instead of all vehicles.
     */
    public double [] getHourlyPctSplitTrucks() {
        return getHourlyPctSplit(false);        
    }

    /**
     * Returns 24 zeros; speed is not kept per hour here.
     */
    public double [] getHourlySpeed() {
        return new double[24];
    }
    public int getClassVolume(int classId) {
        int result = 0;
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);
            result += lc.getClassVolume(classId);
        }
        return result;
    }
    /**
     * Counts lanes per direction; index 0 is direction 1 and index 1 is direction 2.
     */
    public int[] lanesInDirections() {
        int[] result = new int[2];
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);
            if (lc.isDirection1()) {
                result[0]++;
            } else if (lc.isDirection2()) {
                result[1]++;
            }
        }
        return result;
    }

    /**
     * Number of distinct direction codes across the lanes.
     */
    public int getNumberOfDirections() {
        HashSet<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);
            result.add(lc.getDirection());
        }
        return result.size();
    }

    /**
     * Total volume over lanes in direction 1; getDir2Vol does the same for direction 2.
     */
    public int getDir1Vol() {
        int result = 0;
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);
            if (lc.isDirection1()) {
               result += lc.getTotalVolume();
            }
        }
        return result;
    }
    public int getDir2Vol() {
        int result = 0;
        for (int i = 0; i < laneChecks.length; i++) {
            LocationDailyQualityMetrics lc = getLaneCheck(i);
            if (lc.isDirection2()) {
               result += lc.getTotalVolume();
            }
        }
        return result;
    }

    public int getTotalVolume() {
        int result = 0;
        for (int i = 0; i < laneChecks.length; i++) {
            result += getLaneCheck(i).getTotalVolume();
        }
        return result;
    }
    public boolean isLastVolumeAvailable() {
        return getLastVol() > 0;
    }

    /**
     * Prefers the day-of-week value for the month and uses the monthly value when that is not
     * positive. For example, 1234.6 becomes 1235.0.
     */
    public double getLastVol() {
        if (lastVolumeDayForMonth > 0) return Math.round(lastVolumeDayForMonth);
        else return Math.round(lastVolumeMonth);
    }
    public double getLastVolMonth() {
        return lastVolumeMonth;
    }
    public double getLastVolDayForMonth() {
        return lastVolumeDayForMonth;
    }
    public double getLastTruckMonth() {
        return lastTruckMonth;
    }
    public double getLastTruckDayForMonth() {
        return lastTruckDayForMonth;
    }
    /**
     * Both splits pass two directional totals to TrafficMath.laneSplit.
     */
    public double getSplit() {
        return TrafficMath.laneSplit(getDir1Vol(), getDir2Vol());
    }
    public double getInboundOutboundSplit() {
        return TrafficMath.laneSplit(getInboundVolume(), getOutboundVolume());
    }
    /**
     * Only lanes whose flow is IN are counted here, and only OUT lanes in getOutboundVolume, so
     * lanes with any other flow are in neither.
     */
    public double getInboundVolume() {
        int result = 0;
        for (LocationDailyQualityMetrics lc : laneChecks) {
            if (lc.flow == LoggingPositionFlow.IN) {
               result += lc.getTotalVolume();
            }
        }
        return result;
    }
    public double getOutboundVolume() {
        int result = 0;
        for (LocationDailyQualityMetrics lc : laneChecks) {
            if (lc.flow == LoggingPositionFlow.OUT) {
               result += lc.getTotalVolume();
            }
        }
        return result;
    }
    public double getLastSplit() {
        return lastSplit;
    }
    /**
     * Stores the previous year's values; NaN inputs are replaced by defaults.
     */
    public void setLastValues( int year, double split, double volume_month, double volume_dayOfWeekForMonth, int[] volume24, double trucks_month, double trucks_dayOfWeekForMonth) {
        // volume24 must hold at least 24 entries. Its values are copied into lastVolume24, so the
        // caller's array is not kept.
        yearOfCalculation = year;
        lastSplit = Double.isNaN(split) ? 0.5 : split;
        lastVolumeMonth = Double.isNaN(volume_month) ? 0.0 : volume_month;
        lastVolumeDayForMonth = Double.isNaN(volume_dayOfWeekForMonth) ? 0.0 : volume_dayOfWeekForMonth;
        for (int h=0; h < 24; h++) lastVolume24[h] = volume24[h];
        lastTruckMonth = Double.isNaN(trucks_month) ? 0.0 : trucks_month;
        lastTruckDayForMonth = Double.isNaN(trucks_dayOfWeekForMonth) ? 0.0 : trucks_dayOfWeekForMonth;
    }
    
    /**
     * A null record leaves the stored values unchanged. The lookups use this day's month and
     * dayOfWeek, so setDay must already have run, which the constructors do.
     */
    public void setLastValues(PublishedAnnualRecord recentPAR) throws Exception {
        if (recentPAR == null) return; //nothing to do
        double volume_month = getCheckedValue(recentPAR, month, "aadt");
        double volume_dayOfWeekForMonth = getCheckedValue(recentPAR, month, PublishedValueKeys.PUB_AADAILYPROFILE(dayOfWeek));
        int[] volume24 = new int[24];
        double trucks_month = getCheckedValue(recentPAR, month,  "aadtt");
        double trucks_dayOfWeekForMonth = getCheckedValue(recentPAR, month, PublishedValueKeys.PUB_AADAILYTRUCKPROFILE(dayOfWeek));
        // The split comes from the record's daily-profile key for this weekday, evaluated against
        // this station, month and weekday.
        double laneSplit = recentPAR.getSplit(PublishedValueKeys.PUB_AADAILYPROFILE(dayOfWeek), getStation(), month, dayOfWeek);
        setLastValues(
                recentPAR.getYear(),
                laneSplit,
                volume_month, volume_dayOfWeekForMonth,
                volume24, trucks_month, trucks_dayOfWeekForMonth
        );
    }

    /**
     * Returns the monthly value, falls back to the annual value when the monthly one is NaN, and
     * returns 0 if either lookup throws. An annual NaN is returned as NaN, and setLastValues then
     * replaces it with its default.
     */
    private double getCheckedValue(PublishedAnnualRecord par, int month, String property) {
        double result = 0;
        try {
            result = par.getMonthlyResult(month, property);
            if (!Double.isNaN(result)) return result;
            return par.getAnnualResult(property);
        } catch (Exception ex) {
            
        }
        return result;
    }

    /**
     * Truck share of total volume, or 0 when there is no volume.
     */
    public double getTruckFraction() {
        double denom = getTotalVolume();
        if (denom == 0) return 0;
        return getTruckVolume() / denom;
    }
    /**
     * Sum of the lanes' truck volumes.
     */
    public int getTruckVolume() {
        int result = 0;
        for (int i = 0; i < laneChecks.length; i++) {
            result += getLaneCheck(i).getTruckVolume();
        }
        return Math.round(result);
    }
    public boolean isLastTruckAvailable() {
        return getTruckLastTotal() > 0;
    }
    /**
     * Same priority as getLastVol: the day-of-week truck value first, then the monthly one,
     * rounded.
     */
    public double getTruckLastTotal() {
        if (lastTruckDayForMonth > 0) return Math.round(lastTruckDayForMonth);
        else return Math.round(lastTruckMonth);
    }
    /**
     * Last year's truck total divided by last year's volume. For example, 150 / 1500 gives 0.1,
     * and no last volume gives 0.
     */
    public double getTruckLastFraction() {
        double lv = getLastVol();
        if (lv == 0) return 0;
        return getTruckLastTotal() / lv;
    }

    //nested data
    public int numberOfLanes() {
        return laneChecks.length;
    }

    /**
     * True only when the station has no positions; lanes whose counters are all zero still count
     * as data.
     */
    public boolean hasNoData() {
        return numberOfLanes() == 0;
    }
    public LocationDailyQualityMetrics getLaneCheck(int index) {
        return laneChecks[index];
    }

    //caches the lane found by the last lookup.
    private LocationDailyQualityMetrics lastLaneChecked = new LocationDailyQualityMetrics(null);
    /**
     * Checks the cached lane first, then scans in order. Returns null when no lane matches, and a
     * miss leaves the cache unchanged.
     */
    public LocationDailyQualityMetrics getLaneFromLocId(int locid) {
        if (lastLaneChecked.locid == locid) return lastLaneChecked;
        for (int i = 0; i < this.laneChecks.length; i++) {
            if (laneChecks[i].locid == locid) {
                lastLaneChecked = laneChecks[i];
                return lastLaneChecked;
            }
        }
        return null;
    }
    /**
     * Lanes are paired by locid, not by position. A lane absent from the other object is
     * unchanged, and lanes found only in the other are ignored. Alerts and last-year values are
     * not merged.
     */
    public void overlay(StandardDailyQualityMetrics metrics) {
        for (int i = 0; i < this.laneChecks.length; i++) {
            int locid = laneChecks[i].locid;
            LocationDailyQualityMetrics locBased = metrics.getLaneFromLocId(locid);
            if (locBased != null) {
                laneChecks[i].overlay(locBased);
            }
        }
        
    }

    
    /**
     * The window includes fromDate and excludes toDate, so a time exactly at toDate belongs to the
     * next day.
     */
    public boolean matchesTime(long time) {
        return time >= fromDate && time < toDate;
    }
    /**
     * Case-insensitive comparison with the client ID; null never matches.
     */
    public boolean matchesClientId(String value) {
        if (value == null) return false;
        return getStationId().equalsIgnoreCase(value);
    }



    /**
     * Copies the station alerts that check the station into a new list.
     */
    public QualityAlertList getChecksStationAlerts() {
        QualityAlertList result = new QualityAlertList();
        for (QualityAlert qa: alerts) {
            if (qa.checksStation()) result.add(qa);
        }
        
        return result;
    }

    /**
     * Copies the station alerts that affect the station into a new list.
     */
    public QualityAlertList getAffectsStationAlerts() {
        QualityAlertList result = new QualityAlertList();
        for (QualityAlert qa: alerts) {
            if (qa.affectsStation()) result.add(qa);
        }
        return result;
    }
    

    public boolean hasAffectsStationAlert() {
        return alerts.hasAffectsStationAlert();
    }
    
    public void addAlert(QualityAlert alert) {
        alerts.add(alert);
    }
    /**
     * Clears the station's alerts and then the alerts of every lane.
     */
    public void clearAlerts() {
        alerts.clear();
        for (int i = 0; i < this.numberOfLanes(); i++) {
            this.getLaneCheck(i).clearAlerts();
        }
    }

    //indicates whether station affecting alerts touch volume [0] and class [1] data
    public boolean[] affectsVolClass() {
        boolean[] result = new boolean[2];
        for (QualityAlert qaa : this.alerts) {
            if (qaa.affectsStation()) {
                if (qaa.getAffectedData() == AlertAffectedData.VOLUME) result[0] = true;
                else if (qaa.getAffectedData() == AlertAffectedData.CLASS) result[1] = true;
            }
        }
        if (result[0] && result[1]) return result;
        //else scan lanes.
        for(int i=0; i < this.numberOfLanes(); i++) {
            LocationDailyQualityMetrics ldqm = getLaneCheck(i);
            for (QualityAlert qaa: ldqm.getAllChecksOnThisLane()) {
                if (qaa.affectsStation()) {
                    if (qaa.getAffectedData() == AlertAffectedData.VOLUME) result[0] = true;
                    else if (qaa.getAffectedData() == AlertAffectedData.CLASS) result[1] = true;
                }
            }
        }
        return result;
    }

    /**
     * Looks only at station-level alerts, never at lane lists, for one that affects the station's
     * volume.
     */
    public boolean affectsVolumeAndNotLaneCheck() {
        for (QualityAlert qaa: this.alerts) {
            if (qaa.affectsStation() && qaa.getAffectedData() == AlertAffectedData.VOLUME) return true;
        }
        return false;
    }

    /**
     * True when at least one lane has WIM checks.
     */
    public boolean hasWIMCheckedLane() {
        for (int i = 0; i < this.laneChecks.length; i++) {
            if (getLaneCheck(i).hasWIMChecks()) return true;
        }
        return false;
    }

    /**
     * Orders by client ID alone and is case-sensitive, unlike matchesClientId.
     */
    public int compareTo(StandardDailyQualityMetrics o) {
        return getStationId().compareTo(o.getStationId());
    }

    //for file storage
    public static class QCStream {
        
        private DecimalFormat df4 = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
        private DecimalFormat df1 = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
       
        /**
         * The writer is closed in finally, so the file handle is released even when writing fails.
         */
        public void writeFile(StandardDailyQualityMetrics todaysProps, File file, String EOL) throws Exception {
            PrintWriter pw = new PrintWriter(file);
            try {
                writeStandardDailyQualityMetrics(pw, todaysProps, EOL);
            } finally {
                pw.close();
            }
        }
       
        /**
         * Station fields come first, then last-year values, then each lane under loc_N., where N
         * is the 1-based position index, not the locid. Text fields pass through packString, so
         * they hold no commas to clash with the comma-separated arrays.
         */
        public void writeStandardDailyQualityMetrics(PrintWriter pw, StandardDailyQualityMetrics todaysProps, String EOL) {
            println(pw, "clientid", todaysProps.getStation().getClientID(), EOL);
            println(pw, "loggerid", todaysProps.getStation().getLoggerSiteId(), EOL);
            println(pw, "transmetricid", todaysProps.getStation().getId(), EOL);
            println(pw, "serverkey", todaysProps.fileId, EOL);
            println(pw, "time", todaysProps.fromDate, EOL);
            println(pw, "numlocs", todaysProps.numberOfLanes(), EOL);
            println(pw, "region", packString(todaysProps.getStation().getPrimaryRegionName()), EOL);
            println(pw, "road", packString(todaysProps.getStation().getRoad()), EOL);
            println(pw, "commentforgroup", packString(todaysProps.getCommentForGroupEntry()), EOL);
            println(pw, "roadclass", todaysProps.getStation().getRoadClassAsInt(), EOL);
            println(pw, "description", packString(todaysProps.getStation().getDescription()), EOL);
            println(pw, "filteredvol", todaysProps.timeFiltered_Vol, EOL);
            println(pw, "filteredcls", todaysProps.timeFiltered_Class, EOL);
            // The count of positions is written only when the station has that kind of data. On
            // reading, only whether the value is above 0 matters.
            println(pw, "lanesvol", todaysProps.getStation().isVolumeStation() ? todaysProps.getStation().size() : 0, EOL);
            println(pw, "lanescls", todaysProps.getStation().isClassStation() ? todaysProps.getStation().size() : 0, EOL);
            println(pw, "laneswim", todaysProps.getStation().isWIMStation() ? todaysProps.getStation().size() : 0, EOL);

            println(pw, "yearofcalculation", todaysProps.yearOfCalculation, EOL);
            println(pw, "lastsplit", df4.format(todaysProps.lastSplit), EOL);
            println(pw, "lastvolumemonth", df4.format(todaysProps.lastVolumeMonth), EOL);
            println(pw, "lastvolume", df4.format(todaysProps.lastVolumeDayForMonth), EOL);
            println(pw, "lastvolumehour", todaysProps.lastVolume24, EOL);
            println(pw, "lasttrucktotalmonth", df4.format(todaysProps.lastTruckMonth), EOL);
            println(pw, "lasttrucktotal", df4.format(todaysProps.lastTruckDayForMonth), EOL);

            for (int j = 0 ; j < todaysProps.numberOfLanes(); j++) {
                LocationDailyQualityMetrics qp = todaysProps.getLaneCheck(j);
                // Lane keys are numbered from 1, while lane indices start at 0.
                String locKeyOffset = "loc_"+(j+1)+".";

                println(pw, locKeyOffset + "locid", qp.getId(), EOL);
                println(pw, locKeyOffset + "channel", qp.getChannel(), EOL);
                println(pw, locKeyOffset + "mfp", qp.getPurpose().getIndex(), EOL);
                println(pw, locKeyOffset + "dirto", qp.getDirection(), EOL);
                println(pw, locKeyOffset + "flow", qp.flow.getId(), EOL);
                println(pw, locKeyOffset + "lane", qp.getLaneAsInt(), EOL);
                println(pw, locKeyOffset + "speed", df1.format(qp.speed), EOL);

                println(pw, locKeyOffset + "hasclass", qp.hasClassChecks(), EOL);
                println(pw, locKeyOffset + "haswim", qp.hasWIMChecks(), EOL);

                println(pw, locKeyOffset + "filtered", qp.timeFiltered, EOL);
                println(pw, locKeyOffset + "vbvcount", qp.vbvCount, EOL);
                println(pw, locKeyOffset + "vbvtagged", qp.vbvTagged, EOL);
                println(pw, locKeyOffset + "l2ac", qp.VehiclesLessThan2Axles, EOL);
                println(pw, locKeyOffset + "g9ac", qp.VehiclesMoreThan9Axles, EOL);
                println(pw, locKeyOffset + "minaxlefailures", qp.numberOfMinAxleFailures, EOL);
                println(pw, locKeyOffset + "maxaxlefailures", qp.numberOfMaxAxleFailures, EOL);
                println(pw, locKeyOffset + "minaxlelengthfailures", qp.numberOfMinAxleLengthFailures, EOL);
                println(pw, locKeyOffset + "maxaxlelengthfailures", qp.numberOfMaxAxleLengthFailures, EOL);
                println(pw, locKeyOffset + "minaxleweightfailures", qp.numberOfMinAxleWeightFailures, EOL);
                println(pw, locKeyOffset + "maxaxleweightfailures", qp.numberOfMaxAxleWeightFailures, EOL);
                println(pw, locKeyOffset + "wheelbasefailures", qp.numberOfWheelbaseMinFailures, EOL);
                println(pw, locKeyOffset + "wheelbasefailuresmax", qp.numberOfWheelbaseMaxFailures, EOL);

                println(pw, locKeyOffset + "class9_sumsteer", qp.sumSteerWeightClass9, df4, EOL);
                println(pw, locKeyOffset + "class9_sumgvw", qp.sumGrossWeightClass9, df4, EOL);
                println(pw, locKeyOffset + "class9_sumbcspacing", qp.sumBCAxleSpaceClass9, df4, EOL);
                println(pw, locKeyOffset + "class9_vol", qp.class9s, EOL);
                println(pw, locKeyOffset + "tallies", qp.tallies, EOL);
                println(pw, locKeyOffset + "volume_hour", qp.volumes, EOL);
                println(pw, locKeyOffset + "volume_trucks_hour", qp.trucks, EOL);
                // One key per class, volume_classes.0 to volume_classes.19, each holding that
                // class's 24 hourly values.
                for (int vehclass = 0; vehclass < LocationDailyQualityMetrics.MAX_CLASS; vehclass++) {
                    println(pw, locKeyOffset + "volume_classes." + vehclass, qp.classVols[vehclass], EOL);
                }
                    
                
                pw.flush();
            }
            pw.flush();
        }


        /**
         * Each overload writes one line and flushes at once.
         */
        private void println(PrintWriter pw, String name, boolean value, String EOL) {
            pw.print(name + "="+value);
            pw.print(EOL);
            pw.flush();
        }
        private void println(PrintWriter pw, String name, String value, String EOL) {
            pw.print(name + "="+value);
            pw.print(EOL);
            pw.flush();
        }
        private void println(PrintWriter pw, String name, long value, String EOL) {
            pw.print(name + "="+value);
            pw.print(EOL);
            pw.flush();
        }
        /**
         * Each value is followed by a comma, trailing one included; for example, 1,2,3, is written
         * for three values.
         */
        private void println(PrintWriter pw, String name, int[] values, String EOL) {
            pw.print(name + "=");
                for (int i = 0 ; i < values.length; i++) {
                    pw.print(values[i]);
                    pw.print(",");
                }
            pw.print(EOL);
            pw.flush();
        }
        private void println(PrintWriter pw, String name, double[] values, DecimalFormat df, String EOL) {
            pw.print(name + "=");
                for (int i = 0 ; i < values.length; i++) {
                    pw.print(df.format(values[i]));
                    pw.print(",");
                }
            pw.print(EOL);
            pw.flush();
        }

        /**
         * Each line is split at its first '=', so a value may itself contain '='. Lines without
         * '=' or starting with it are skipped, and a repeated key keeps its last value.
         */
        private StandardDailyQualityMetrics readDataFile(File f) throws Exception {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            try {

                Properties sdqm = new Properties();
                while (reader.ready()) {
                    String nextProperty = reader.readLine();
                    int pos = nextProperty.indexOf('=');
                    if (pos > 0) {
                        String key = nextProperty.substring(0, pos);
                        String value = nextProperty.substring(pos + 1);
                        sdqm.setProperty(key, value);
                    }
                }
                return convert(sdqm);
            } finally {
                reader.close();
            }

        }

        /**
         * serverkey and the three lane counts fall back to defaults, but the site ID, time,
         * numlocs, roadclass and yearofcalculation must parse, or a NumberFormatException is
         * thrown. Each lane is parsed in its own try. A failure ends that lane at the failing step
         * while later lanes still load.
         */
        public StandardDailyQualityMetrics convert(Properties props) {
            if (props == null || props.size() == 0) return null;
            long serverKey = 0;
            try { serverKey = Long.parseLong(props.getProperty("serverkey")); } catch (Exception ee) { }
            String clientId = props.getProperty("clientid");
            String loggerId = props.getProperty("loggerid");
            int siteId= Integer.parseInt(props.getProperty("transmetricid"));
            long time = Long.parseLong(props.getProperty("time"));
            int numberOfLanes = Integer.parseInt(props.getProperty("numlocs"));
            String primaryRegionName = unpackString(props.getProperty("region"));
            String stationRoad = unpackString(props.getProperty("road"));
            String commentForGroup = unpackString(props.getProperty("commentforgroup"));
            int roadClass = Integer.parseInt(props.getProperty("roadclass"));
            String stationDesc = unpackString(props.getProperty("description"));
            boolean timeFiltered_Vol = Boolean.valueOf(props.getProperty("filteredvol"));
            boolean timeFiltered_Class = Boolean.valueOf(props.getProperty("filteredcls"));
            boolean permOrShort = true; //not open yet.
            int lanesVol = getCheckedInt(props, "lanesvol", 0);
            int lanesCls = getCheckedInt(props, "lanescls", 0);
            int lanesWIM = getCheckedInt(props, "laneswim", 0);

            StandardDailyQualityMetrics result = new StandardDailyQualityMetrics(clientId, loggerId, siteId, primaryRegionName, stationRoad, commentForGroup,
                    roadClass, stationDesc, timeFiltered_Vol, timeFiltered_Class, time, permOrShort, new boolean[] {lanesVol > 0, lanesCls > 0, lanesWIM > 0}, numberOfLanes, serverKey);

            // lastvolumehour is not read back, so a loaded object's lastVolume24 is all zeros.
            int[] checkedVolume24 = new int[24];
            for (int h=0; h < 24; h++) {
            }
            // lastsplit defaults to 1 when missing or malformed, and the remaining reference
            // values default to 0.
            result.setLastValues(
                Integer.parseInt(props.getProperty("yearofcalculation")),
                getChecked(props, "lastsplit", 1),
                getChecked(props, "lastvolumemonth", 0),
                getChecked(props, "lastvolume", 0),
                checkedVolume24,
                getChecked(props, "lasttrucktotalmonth", 0),
                getChecked(props, "lasttrucktotal", 0)
            );

            for (int i = 0 ; i < numberOfLanes; i++) {
                String locKeyOffset = "loc_"+(i+1)+".";
                LocationDailyQualityMetrics qp = result.getLaneCheck(i);
                try {
                // locid and channel must parse. If either fails, setProperties is never reached
                // and the lane keeps the values construct copied from its station position.
                int locid = Integer.parseInt(props.getProperty(locKeyOffset + "locid"));
                int channel = Integer.parseInt(props.getProperty(locKeyOffset + "channel"));
                LoggingPositionFlow flow = LoggingPositionFlow.fromCode(props.getProperty(locKeyOffset + "flow"));
                double speed = 0;
                try { speed = Double.parseDouble(props.getProperty(locKeyOffset + "speed")); } catch (Exception ee) { }
                LanePurpose mfp =  LanePurpose.mainlane;
                try {
                    String text = props.getProperty(locKeyOffset + "mfp");
                    mfp = LanePurpose.getFromId(Integer.parseInt(text));
                } catch (Exception ee) {
                
                }

                // -1 is passed on when dirto cannot be read; setProperties then uses NORTH if
                // Compass.fromCode rejects the code.
                int dir = -1;
                try {
                    String text = props.getProperty(locKeyOffset + "dirto");
                    dir = Compass.fromString(text).code();
                } catch (Exception ee) {
                
                }
                int lane = -1;
                try {
                    String text = props.getProperty(locKeyOffset + "lane");
                    lane = Integer.parseInt(text);
                } catch (Exception ee) {
                
                }

                // Boolean.valueOf gives false for a missing key, so absent flags mean no checks.
                boolean hasClassChecks = Boolean.valueOf(props.getProperty(locKeyOffset + "hasclass"));
                boolean hasWIMChecks = Boolean.valueOf(props.getProperty(locKeyOffset + "haswim"));


                    qp.setProperties(i, locid, channel, dir, lane, mfp, flow, speed, hasClassChecks, hasWIMChecks);

                    qp.timeFiltered = Boolean.valueOf(props.getProperty(locKeyOffset + "filtered"));
                    parseArray(props.getProperty(locKeyOffset + "vbvcount"), qp.vbvCount);
                    parseArray(props.getProperty(locKeyOffset + "vbvtagged"), qp.vbvTagged);
                    parseArray(props.getProperty(locKeyOffset + "l2ac"), qp.VehiclesLessThan2Axles);
                    parseArray(props.getProperty(locKeyOffset + "g9ac"), qp.VehiclesMoreThan9Axles);
                    parseArray(props.getProperty(locKeyOffset + "minaxlefailures"), qp.numberOfMinAxleFailures);
                    parseArray(props.getProperty(locKeyOffset + "maxaxlefailures"), qp.numberOfMaxAxleFailures);
                    parseArray(props.getProperty(locKeyOffset + "minaxlelengthfailures"), qp.numberOfMinAxleLengthFailures);
                    parseArray(props.getProperty(locKeyOffset + "maxaxlelengthfailures"), qp.numberOfMaxAxleLengthFailures);
                    parseArray(props.getProperty(locKeyOffset + "minaxleweightfailures"), qp.numberOfMinAxleWeightFailures);
                    parseArray(props.getProperty(locKeyOffset + "maxaxleweightfailures"), qp.numberOfMaxAxleWeightFailures);
                    parseArray(props.getProperty(locKeyOffset + "wheelbasefailures"), qp.numberOfWheelbaseMinFailures);
                    parseArray(props.getProperty(locKeyOffset + "wheelbasefailuresmax"), qp.numberOfWheelbaseMaxFailures);
                    parseArray(props.getProperty(locKeyOffset + "class9_sumsteer"), qp.sumSteerWeightClass9);
                    parseArray(props.getProperty(locKeyOffset + "class9_sumgvw"), qp.sumGrossWeightClass9);
                    parseArray(props.getProperty(locKeyOffset + "class9_sumbcspacing"), qp.sumBCAxleSpaceClass9);
                    parseArray(props.getProperty(locKeyOffset + "class9_vol"), qp.class9s);
                    parseArray(props.getProperty(locKeyOffset + "tallies"), qp.tallies);
                    parseArray(props.getProperty(locKeyOffset + "volume_hour"), qp.volumes);
                    parseArray(props.getProperty(locKeyOffset + "volume_trucks_hour"), qp.trucks);
                    // A single volume_classes key, when present, is read as one value per class
                    // and placed in hour 0 of each class. Otherwise the per-class keys that
                    // writeStandardDailyQualityMetrics produces are read.
                    String allClasses = props.getProperty(locKeyOffset + "volume_classes");
                    if (allClasses != null) {
                        int[] vols = new int[LocationDailyQualityMetrics.MAX_CLASS];
                        parseArray(allClasses, vols);
                        for (int vehclass = 0; vehclass < LocationDailyQualityMetrics.MAX_CLASS; vehclass++) {
                            qp.classVols[vehclass][0] = vols[vehclass];
                        }
                    } else {
                        for (int vehclass = 0; vehclass < LocationDailyQualityMetrics.MAX_CLASS; vehclass++) {
                            String key = locKeyOffset + "volume_classes." + vehclass;
                            String cvals = props.getProperty(key);
                            parseArray(cvals, qp.classVols[vehclass]);
                        }
                    }
                } catch (Exception ee) {}
            }
            return result;
        }


        // util to convert string array to array of numeric type.
        private void parseArray(String csv, int[] result) {
            // Copies until either array runs out, ending when the index goes out of bounds. For
            // example, 25 values copy 24, and a short list leaves the later hours as they were.
            int[] values = StringTool.splitInt(csv, ",");
            for (int index = 0;;index++) {
                try { result[index] = values[index]; }

                catch (ArrayIndexOutOfBoundsException ee) { break; }
            }
        }

        /**
         * The loop is bounded only by the number of parsed values, so a list longer than the
         * target throws, and convert's per-lane catch ends that lane.
         */
        private void parseArray(String csv, double[] result) {
            double[] values = StringTool.splitDouble(csv, ",");
            for (int index = 0; index < values.length ; index++) {
                    result[index] = values[index];
            }
        }


        //convert string.
        private char INTERNAL_DELIM = '^'; //ideally use control character..
        /**
         * Commas become '^' so text fields cannot break the comma-split format. A null is stored
         * as a single space, which unpackString trims to an empty string.
         */
        private String packString(String value) {
            if (value == null) return " ";
            return value.replace(',', INTERNAL_DELIM);
        }
        /**
         * Reverses packString and trims. A '^' that was in the original text also comes back as a
         * comma.
         */
        private String unpackString(String value) {
            if (value == null) return null;
            return value.replace(INTERNAL_DELIM, ',').trim();
        }

        /**
         * Double.parseDouble throws for both a missing key and bad text, and both cases return
         * defaultValue.
         */
        private double getChecked(Properties props, String value, double defaultValue) {
            try {
                return Double.parseDouble(props.getProperty(value));
            } catch (Exception ex) {

            }
            return defaultValue;
        }
        /**
         * Same fallback rule as getChecked, for whole numbers.
         */
        private int getCheckedInt(Properties props, String value, int defaultValue) {
            try {
                return Integer.parseInt(props.getProperty(value));
            } catch (Exception ex) {
                
            }
            return defaultValue;
        }
    }
}
