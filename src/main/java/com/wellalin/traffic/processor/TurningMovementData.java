/*
 * Collects intersection counts for one day: turning movements between up to eight legs, crossing
 * movements per leg, and the time periods that hold data. Callers first define movements with
 * addTurningMovement, addCrossing or add4WayIntersection, then feed counts; counts for undefined
 * movements are dropped. Each movement stores its counts in a map from TimePeriod to an array of
 * per-class totals. Each count also registers its period in the shared hour-by-interval grid and
 * moves the shared last period forward. toStation turns the defined movements into logging
 * positions, and toTallies reads counts back through those positions into hourly tally records.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelTurnEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The TurningMovementData class holds Turning Movement Count data as well as crossing data
 */
public class TurningMovementData {
    /**
     * intervalMins must be positive, since zero throws ArithmeticException; with 15-minute
     * intervals intervalsPerHour is 4 and the grid is 24 by 4. A class count of zero or less
     * becomes 1. lastPeriod starts at 00:00 and only moves forward, so it stays at 00:00 when no
     * counts arrive.
     */
    public TurningMovementData(long date, int vehicleClasses, int intervalMins) {
        this.date = date;
        this.vehClasses = vehicleClasses > 0 ? vehicleClasses : 1;

        this.intervalsPerHour = 60 / intervalMins;
        timePeriods = new TimePeriod[24][intervalsPerHour];

        lastPeriod = TimePeriod.create(this,0,0);
    }
    /**
     * Indexed [leg - 1][slot]: slot 0 holds the clockwise or combined crossing and slot 1 the
     * anticlockwise one, which stays null for a combined crossing.
     */
    private final CrossingMovement[][] crossing = new CrossingMovement[8][2];
    /** Array of 8x8 TMs  */
    private final TurningMovement[][] tms = new TurningMovement[8][8];
    /**
     * Indexed [hour][startingMinute / interval length]; a cell is filled by the first count that
     * lands in it and is read in order by getAllTimePeriods.
     */
    private final TimePeriod[][] timePeriods;

    /**
     * A shared instance that addCount moves forward via updateIfLater, so it holds the latest
     * period with data rather than a fixed time.
     */
    private final TimePeriod lastPeriod;
    /**
     * The number of possible classes for each hour's data (must be known.)
     */
    private final int vehClasses;
    /**
     * The number of time intervals in each hour.
     */
    private final int intervalsPerHour;

    private long date;

    /**
     * Clears every movement arriving at or leaving the leg, plus its crossings; legID runs from 1
     * to 8. Periods already in the time grid are left as they are.
     */
    protected void removeLeg(int legID) {
        for (int approach = 0; approach < tms.length; approach++) {
            tms[approach][legID - 1] = null;
        }
        for (int depart = 0; depart < tms[0].length; depart++) {
            tms[legID - 1][depart] = null;
        }
        crossing[legID - 1][0] = null;
        crossing[legID - 1][1] = null;
    }

    /**
     * Retrieves or creates a TurningMovement object for the given approach and departure leg.
     */
    public TurningMovement addTurningMovement(int legApproach, int legDepart) {
        // The movement is created only once, so repeated calls return the same object and keep its
        // counts; legs are 1-based, so leg 8 maps to index 7.
        if (tms[legApproach - 1][legDepart - 1] == null) {
            tms[legApproach - 1][legDepart - 1] = new TurningMovement(this, legApproach, legDepart);
        }
        return tms[legApproach - 1][legDepart - 1];
    }

    /**
     * Adds a crossing movement for the given approach leg. Existing one will be overwritten, so make sure not to
     * call this consecutively for same leg!
     *
     * @param combined_or_bothdir         If true, the crossing is entered as a 'combined' item (i.e. both CW and CCW will be tallied in one absolute crossing counts.
     */
    public void addCrossing(int legDir, boolean combined_or_bothdir) {
        // Combined mode stores one direction-less movement in slot 0 and empties slot 1; separate
        // mode fills both slots. In both modes any existing crossing for the leg is replaced, and
        // its counts are lost.
        if (combined_or_bothdir) {
            this.crossing[legDir - 1][0] = new CrossingMovement(this, legDir, null);
            this.crossing[legDir - 1][1] = null;
        } else {
            this.crossing[legDir - 1][0] = new CrossingMovement(this, legDir, CrossingDir.crossing_cw);
            this.crossing[legDir - 1][1] = new CrossingMovement(this, legDir, CrossingDir.crossing_acw);
        }
    }

    /**
     * Checks whether a crossing is defined for the given leg.
     *
     * @param approachDirLeg From compass option AND applicable leg
     * @return true when a combined or separate CW/ACW crossing exists for the leg
     */
    public boolean hasCrossing(ChannelDirEnum approachDirLeg) {
        // Uses the enum's code as the 1-based leg number.
        return this.getCrossingType(approachDirLeg.getCode()) != TypeOfCrossingDataEnum.none;
    }

    /**
     * Defines movements among the legs coded 1, 3, 5 and 7: twelve when U-turns are excluded and
     * sixteen when they are included. It then adds one crossing per leg in the requested form;
     * none adds no crossing.
     */
    public void add4WayIntersection(boolean addUTurns, TypeOfCrossingDataEnum addCrossing) {
        int[] NESW = {1, 3, 5, 7};
        for (int fr = 0; fr < NESW.length; fr++) {
            for (int to = 0; to < NESW.length; to++) {
                // A U-turn is a movement whose departure leg equals its approach leg.
                boolean canAdd = addUTurns || NESW[to] != NESW[fr];
                if (canAdd) {
                    addTurningMovement(NESW[fr], NESW[to]);
                }
            }
        }
        switch (addCrossing) {
            case combined:
                for (int fr = 0; fr < NESW.length; fr++) {
                    addCrossing(NESW[fr], true);
                }
                break;
            case separate_cw_acw:
                for (int fr = 0; fr < NESW.length; fr++) {
                    addCrossing(NESW[fr], false);
                }
                break;
            default:
                break;
        }
    }

    public boolean hasTurn(int approachDir, int departDir) {
        return tms[approachDir - 1][departDir - 1] != null;
    }

    public TypeOfCrossingDataEnum getCrossingType(int approachLeg) {
        CrossingMovement[] m = crossing[approachLeg - 1];
        if (m == null) {
            return TypeOfCrossingDataEnum.none;
        }
        // Slot 0 decides the type because both addCrossing modes fill it.
        if (m[0] == null) {
            return TypeOfCrossingDataEnum.none;
        }
        // a crossing without a direction tallies both directions together
        if (m[0].bidir_cw_acw == null) {
            return TypeOfCrossingDataEnum.combined;
        }
        return TypeOfCrossingDataEnum.separate_cw_acw;
    }

    public enum TypeOfCrossingDataEnum {
        none,
        combined,
        separate_cw_acw
    }

    public boolean addTurningMovementCount(int approachLeg, TurningMovementDir tmDir, int hr, int min, int vehClassIndex, int count) {
        // Resolves the departure leg from the turn; for example, uturn from leg 3 departs on leg
        // 3. A false result means the movement was never defined and the count was not stored.
        int departLeg = tmDir.getDepartureDir(approachLeg);
        TurningMovement tmc = tms[approachLeg - 1][departLeg - 1];
        if (tmc == null) {
            return false;
        }
        tmc.addCount(hr, min, vehClassIndex, count);
        return true;
    }

    /**
     * For a combined crossing slot 1 is empty, so only countCW is recorded.
     */
    public void addCrossingCounts(ChannelDirEnum approachDirLeg, int hr, int min, int vehClassIndex, int countCW, int countCCW) {
        addCrossingCount(approachDirLeg, CrossingDir.crossing_cw, hr, min, vehClassIndex, countCW);
        addCrossingCount(approachDirLeg, CrossingDir.crossing_acw, hr, min, vehClassIndex, countCCW);
    }

    public CrossingMovement addCrossingCount(ChannelDirEnum approachDirLeg, CrossingDir BOTH_CW_ACW, int hr, int min, int vehClassIndex, int count) {
        // A null direction selects slot 0, where a combined crossing is kept.
        int CW_or_ACW = 0;
        if (BOTH_CW_ACW != null) {
            switch (BOTH_CW_ACW) {
                case crossing_cw:
                    CW_or_ACW = 0;
                    break;
                case crossing_acw:
                    CW_or_ACW = 1;
                    break;
            }
        }
        CrossingMovement cx = crossing[approachDirLeg.getCode() - 1][CW_or_ACW];
        if (cx == null) {
            return null;
        } else {
            // Counts of zero or less are skipped, but the movement is still returned, so callers
            // can tell a defined crossing from an undefined one.
            if (count > 0) {
                cx.addCount(hr, min, vehClassIndex, count);
            }
        }
        return cx;
    }

    public int[] getCrossingCounts(TimePeriod tp, int approachDirLeg, boolean CW_or_ACW) {
        // true reads slot 0 (clockwise or combined) and false reads slot 1; null comes back when
        // that slot is empty or the period has no counts.
        CrossingMovement cx = crossing[approachDirLeg - 1][CW_or_ACW ? 0 : 1];
        if (cx == null) {
            return null;
        } else {
            return cx.getClassCounts(tp);
        }
    }

    public int[] getTMCounts(TimePeriod t, int approachDirLeg, int departDirLeg) {
        // An undefined movement throws NullPointerException here; getClassVolumes relies on
        // catching it.
        return tms[approachDirLeg - 1][departDirLeg - 1].getClassCounts(t);
    }

    /**
     * Gets the date of the DataSet.
     */
    public long getDate() {
        return date;
    }

    public int getIntervalMins() {
        // Derived from intervalsPerHour, so 15-minute data gives 60 / 4 = 15.
        return 60 / intervalsPerHour;
    }
    /**
     * Returns the time periods that hold data, in time order.
     */
    public List<TimePeriod> getAllTimePeriods() {
        // Scanning hour by hour, then interval by interval, yields time order without sorting, so
        // 07:45 comes before 08:00.
        ArrayList<TimePeriod> result = new ArrayList<TimePeriod>();
        for (int hour = 0; hour < 24; hour++) {
            for (int min = 0; min < intervalsPerHour; min++) {
                if (timePeriods[hour][min] != null) {
                    result.add(timePeriods[hour][min]);
                }
            }
        }
        return result;
    }

    public TimePeriod getLastTimePeriod() {
        return lastPeriod;
    }

    /**
     * Per-movement storage of class counts for each period; it writes into the parent's period
     * grid and last period.
     */
    public static abstract class AbstractTurningMovementData {
        /**
         * Map keyed by the time period - each value will be an array. For single class data the array will have length 1. For multi-class data, each entry will correspond to the
         * class ID - so the class ID of 5 will correspond to the 6th item
         */
        private final HashMap<TimePeriod, int[]> classDataByPeriod = new HashMap<>();
        protected final TurningMovementData tmd;

        protected AbstractTurningMovementData(TurningMovementData tmd) {
            this.tmd = tmd;
        }

        /**
         * Returns the counts object for the passed period, or if not known, null.
         */
        public int[] getClassCounts(TimePeriod t) {
            // Lookup works with a freshly created TimePeriod because equality and hashing use only
            // hour and minute.
            return classDataByPeriod.get(t);
        }

        /**
         * Sums every class in every period, so {2, 3} and {5} give 10; toStation uses a zero total
         * to drop unused movements.
         */
        public int getTotalCounts() {
            int result = 0;
            for (int[] counts : classDataByPeriod.values()) {
                for (int c : counts) {
                    result += c;
                }
            }
            return result;
        }

        /**
         * vehClassIndex must be below the class count given to the constructor, otherwise the
         * array write throws.
         */
        public final void addCount(int hr, int min, int vehClassIndex_ZeroBased, int count) {
            if (count == 0) {
                return;
            }
            TimePeriod t = TimePeriod.create(tmd, hr, min);
            // The grid column comes from the minute, so minute 45 with 15-minute intervals goes to
            // column 3.
            int periodID = t.startingMinute / tmd.getIntervalMins();
            if (tmd.timePeriods[t.startingHour][periodID] == null) {
                tmd.timePeriods[t.startingHour][periodID] = t;
                // Only a newly seen period can move the last period forward.
                tmd.lastPeriod.updateIfLater(t);
            }
            int[] classData = classDataByPeriod.get(t);
            if (classData == null) {
                // Arrays are sized to the class count, so single-class data uses index 0 only.
                classData = new int[tmd.vehClasses];
                classDataByPeriod.put(t, classData);
            }
            classData[vehClassIndex_ZeroBased] += count;
        }
    }

    public static class TurningMovement extends AbstractTurningMovementData {
        /**
         * The compass direction code of leg, the road being approached  counts.
         */
        private final int legApproach, to;

        /**
         * Private, so movements are created through addTurningMovement, which keeps one per leg
         * pair.
         */
        private TurningMovement(TurningMovementData ds, int legApproach, int dirTo) {
            super(ds);
            this.legApproach = legApproach;
            this.to = dirTo;
        }
        public String toString() { return legApproach + " -> " + to; }
    }

    public static class CrossingMovement extends AbstractTurningMovementData {
        /**
         * The compass direction code of leg
         */
        private final int legDir;

        /**
         * If null then both directions are tallied under a single value. Otherwise the traffic volume data has separate class counts
         * depending on the direction of flow at the crossing.
         */
        public final CrossingDir bidir_cw_acw;

        public CrossingMovement(TurningMovementData ds, int legDir, CrossingDir bidir_cw_acw) {
            super(ds);
            this.legDir = legDir;
            this.bidir_cw_acw = bidir_cw_acw;
        }

        public String toString() {
            if (bidir_cw_acw == null) {
                return Integer.toString(legDir);
            } else {
                return legDir + " " + bidir_cw_acw.name();
            }
        }
    }

    /**
     * Defines a particular time interval, specifying the start time only.
     */
    public static class TimePeriod implements Comparable<TimePeriod> {
        /**
         * Builds a detached key; it enters the parent's grid only when addCount stores it.
         */
        public static TimePeriod create(TurningMovementData tmd,int start_hr, int start_min) {
            TimePeriod result = new TimePeriod();
            result.startingHour = start_hr;
            result.startingMinute = start_min;
            result.tmd = tmd;
            return result;
        }

        /**
         * Gets the quarter hour period within the hour (starting at 0) that contains the starting minute.
         */
        public int getQuarterHourPeriod() {
            // Minute 37 gives floor(37 / 15.0) = 2.
            return (int) Math.floor(startingMinute / 15.0);
        }

        /**
         * Returns the actual start time of this Time Period.
         */
        public long getTime() {
            // Sets hour and minute on a calendar built from the dataset date.
            GregorianCalendar gc = TimeUtils.newCalendar(tmd.getDate());
            gc.set(Calendar.HOUR_OF_DAY, startingHour);
            gc.set(Calendar.MINUTE, startingMinute);
            return gc.getTimeInMillis();
        }

        public long getEndTime() {
            GregorianCalendar gc = TimeUtils.newCalendar(tmd.getDate());
            gc.set(Calendar.HOUR_OF_DAY, startingHour);
            gc.set(Calendar.MINUTE, startingMinute);
            // Adding the interval through Calendar rolls over hour and day, so 23:45 with
            // 15-minute intervals ends at 00:00 on the next day.
            gc.add(Calendar.MINUTE, tmd.getIntervalMins());
            return gc.getTimeInMillis();
        }

        /**
         * Reference to the containing or parent 'Date'. It is up to client to ensure that periods are only compared between objects belonging to same Date
         */
        private TurningMovementData tmd;
        /**
         * Public and mutable; updateIfLater changes them in place on the shared last period.
         */
        public int startingHour, startingMinute;

        @Override
        public boolean equals(Object o) {
            if (o instanceof TimePeriod) {
                TimePeriod other = (TimePeriod) o;
                // Ignores tmd, so periods with the same start are equal whichever dataset they
                // belong to.
                return this.startingHour == other.startingHour && this.startingMinute == other.startingMinute;
            }
            return false;
        }

        /**
         * Advances to p only when p starts later: 07:45 updated with 08:00 becomes 08:00, while
         * 08:10 updated with 08:05 stays. When p's hour is later, both hour and minute are taken
         * from p.
         */
        public void updateIfLater(TimePeriod p) {
            boolean updateMinute = false;
            if (p.startingHour > startingHour) {
                this.startingHour = p.startingHour;
                updateMinute = true;
            } else if (p.startingHour == startingHour) {
                if (p.startingMinute > startingMinute) {
                    updateMinute = true;
                }
            }
            if (updateMinute) {
                this.startingMinute = p.startingMinute;
            }
        }

        @Override
        public int hashCode() {
            // Computed as hour * 100 + minute, so 07:15 gives 715; minutes stay below 100, which
            // keeps distinct starts distinct and ordered.
            return startingHour * 100 + startingMinute;
        }

        public String toString() {
            return Integer.toString(hashCode());
        }

        public int compareTo(TimePeriod o) {
            // Orders by start time because the hash grows with time.
            return this.hashCode() - o.hashCode();
        }
    }

    public enum CrossingDir {
        crossing_cw,
        crossing_acw;

        public static CrossingDir fromString(String label) {
            label = label.toLowerCase();
            // Matching needs a space before the suffix, so "north ccw" gives crossing_acw while a
            // bare "ccw" gives null.
            if (label.endsWith(" acw") || label.endsWith(" ccw")) {
                return crossing_acw;
            } else if (label.endsWith(" cw")) {
                return crossing_cw;
            }
            return null;
        }
    }

    public enum TurningMovementDir {
        through(ChannelTurnEnum.through) {
            @Override
            public int getDepartureDir(int approachLeg) {
                // Through leaves on the leg opposite the approach.
                Compass c = Compass.fromCode(approachLeg);
                return c.getOppositeDirection();
            }
        },
        right(ChannelTurnEnum.right) {
            @Override
            public int getDepartureDir(int approachLeg) {
                // Every variant except through and uturn starts from the leg opposite the
                // approach, then applies a Compass turn or a rotation of one or three steps.
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass().getTurnDirection(true);
                return c.code();
            }
        },
        bearright(ChannelTurnEnum.bearright) {
            @Override
            public int getDepartureDir(int approachLeg) {
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass();
                return Compass.rotate(c, +1).code();
            }
        },
        hardright(ChannelTurnEnum.hardright) {
            @Override
            public int getDepartureDir(int approachLeg) {
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass();
                return Compass.rotate(c, +3).code();
            }
        },
        uturn(ChannelTurnEnum.uturn) {
            @Override
            public int getDepartureDir(int approachLeg) {
                // A U-turn departs on the approach leg itself.
                return approachLeg;
            }
        },
        left(ChannelTurnEnum.left) {
            @Override
            public int getDepartureDir(int approachLeg) {
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass().getTurnDirection(false);
                return c.code();
            }
        },
        bearleft(ChannelTurnEnum.bearleft) {
            @Override
            public int getDepartureDir(int approachLeg) {
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass();
                return Compass.rotate(c, -1).code();
            }
        },
        hardleft(ChannelTurnEnum.hardleft) {
            @Override
            public int getDepartureDir(int approachLeg) {
                Compass c = Compass.fromCode(approachLeg).getOppositeDirectionCompass();
                return Compass.rotate(c, -3).code();
            }
        };
        public final ChannelTurnEnum turn;

        TurningMovementDir(ChannelTurnEnum gcTurn) {
            this.turn = gcTurn;
        }

        public abstract int getDepartureDir(int approachLeg);

        public static TurningMovementDir fromString(String label) {
            label = label.toLowerCase();
            // Labels are lowercased, and the checks run in this order, so "th" catches through
            // before the single-letter tests. For example, "Bear Left" matches "be" and then "le"
            // to give bearleft, and "Hard Right" gives hardright. An empty label throws at
            // charAt(0), and unmatched labels return null.
            if (label.startsWith("th")) {
                return through;
            } else if (label.charAt(0) == 'u') {
                return uturn;
            } else if (label.charAt(0) == 'r') {
                return right;
            } else if (label.charAt(0) == 'l') {
                return left;
            } else if (label.startsWith("be")) {
                if (label.contains("ri")) {
                    return bearright;
                } else if (label.contains("le")) {
                    return bearleft;
                }
            } else if (label.startsWith("hard")) {
                if (label.contains("ri")) {
                    return hardright;
                } else if (label.contains("le")) {
                    return hardleft;
                }
            }
            return null;
        }
    }

    /**
     * Builds one HourlyTallyRecord per hour that has data, in hour order because the periods
     * arrive sorted. For every period and every monitored position, the class counts and the
     * powered-vehicle sum are added to the hourly summary. When intervals are shorter than an
     * hour, the same values also go to the matching subperiod.
     */
    public List<HourlyTallyRecord> toTallies(TrafficMonitoringStation station, VehicleClassifier vcForPoweredVehicles_MayBeNull) {
        final int CLASSES_START_AT = 0;
        ArrayList<HourlyTallyRecord> tallies = new ArrayList<>();
        List<TimePeriod> periods = getAllTimePeriods();
        HourlyTallyRecord[] talliesInDayIndex = new HourlyTallyRecord[24];
        for (TimePeriod period : periods) {
            if (talliesInDayIndex[period.startingHour] == null) {
                // The start time is the period start minus its minutes, so a first period at 07:45
                // anchors the record at 07:00.
                talliesInDayIndex[period.startingHour] = new HourlyTallyRecord(period.getTime() - period.startingMinute * TimeUtils.MSEC_IN_MINUTE, station, getIntervalMins());
                tallies.add(talliesInDayIndex[period.startingHour]);
            }
            HourlyTallyRecord htr = talliesInDayIndex[period.startingHour];
            for (LoggingPosition lp : station.getMonitoredPositions()) {
                int[] classVolumes = this.getClassVolumes(lp, period);
                // Null means the position's movement or crossing is undefined or had no counts in
                // this period.
                if (classVolumes != null) {
                    HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(lp.getChannel());
                    int sumOfPoweredVehicles = sumPoweredVehicles(classVolumes, vcForPoweredVehicles_MayBeNull);
                    hct.getHourlySummary().addVehClassCounts(classVolumes, CLASSES_START_AT);
                    hct.getHourlySummary().addVehCount(sumOfPoweredVehicles);
                    if (getIntervalMins() < 60) {
                        // Minute 30 with 15-minute intervals lands in subperiod 2.
                        int periodIndex = period.startingMinute / getIntervalMins();
                        hct.getSubperiod(periodIndex).addVehClassCounts(classVolumes, CLASSES_START_AT);
                        hct.getSubperiod(periodIndex).addVehCount(sumOfPoweredVehicles);
                    }
                }
            }
        }
        return tallies;
    }

    private int[] getClassVolumes(LoggingPosition lp, TimePeriod period) {
        int[] classVolumes = null;
        try {
            // Crossing positions map lane 1 to slot 0 and other lanes to slot 1, matching the
            // lanes toStation assigns.
            if (lp.getMFR() == LanePurpose.cross) {
                classVolumes = this.getCrossingCounts(period, lp.getFromDirection().code(), lp.getLaneAsInt() == 1);
            } else {
                classVolumes = this.getTMCounts(period, lp.getDirection(false), lp.getDirection(true));
            }
        } catch (NullPointerException n) {
            // movements that are not defined yield no volumes
        }
        return classVolumes;
    }

    /**
     * With a classifier, classes typed other_nonpowered are left out, so {5, 2, 3} with class 1
     * non-powered sums to 8; with null, every class counts.
     */
    private int sumPoweredVehicles(int[] vehClassCount, VehicleClassifier vc) {
        int result = 0;
        for (int classID = 0; classID < vehClassCount.length; classID++) {
            if (vc != null) {
                if (vc.getVehicleClassType(classID) != VehicleClassificationSuperType.other_nonpowered) {
                    result += vehClassCount[classID];
                }
            } else {
                result += vehClassCount[classID];
            }
        }
        return result;
    }

    /**
     * Generates a TrafficMonitoringStation object representing the data in this TMD
     */
    public TrafficMonitoringStation toStation() {
        return toStation(false);
    }

    /**
     * Channels are numbered from 1 in order: for each approach leg, its turning movements by
     * departure leg, then its crossing slots. Crossings use the leg as both from and to, with lane
     * 1 for slot 0 and lane 2 for slot 1. With useTrafficData, movements with a zero total are
     * skipped; crossings are always added.
     */
    public TrafficMonitoringStation toStation(boolean useTrafficData) {
        TrafficMonitoringStation station = new TrafficMonitoringStation(0);
        int channelid = 1;
        for (int tmFrom = 0; tmFrom < 8; tmFrom++) {
            for (int tmTo = 0; tmTo < 8; tmTo++) {
                if (tms[tmFrom][tmTo] != null) {
                    boolean add = true;
                    if (useTrafficData && tms[tmFrom][tmTo].getTotalCounts() == 0) {
                        add = false;
                    }
                    if (add) {
                        station.addPosition(0, channelid++, 1, tmFrom + 1, tmTo + 1);
                    }
                }
            }
            if (crossing[tmFrom][0] != null) {
                LoggingPosition xw = station.addPosition(0, channelid++, 1, tmFrom + 1, tmFrom + 1);
                xw.setMainFrontRamp(LanePurpose.cross);
            }
            if (crossing[tmFrom][1] != null) {
                LoggingPosition xw = station.addPosition(0, channelid++, 2, tmFrom + 1, tmFrom + 1);
                xw.setMainFrontRamp(LanePurpose.cross);
            }
        }
        return station;
    }

}
