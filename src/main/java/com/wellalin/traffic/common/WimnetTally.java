/*
 * Accumulates traffic counts for one location and time as named numeric properties in a single map
 * of doubles. The typed count accessors (vehicles, classes, axles, speed bins, length bins,
 * sub-periods, vendor codes) all read and write that map by key, so they share one store. Setting
 * the time also derives calendar fields kept beside it. Tallies merge through the static add,
 * which sums counts, keeps the larger layout value and weights averages by vehicle count, while
 * assign copies a tally wholesale and the nested comparator orders tallies by time and lane.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleClassifier;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WimnetTally extends WimnetObject {

    public static class WTComparator implements Comparator<WimnetTally> {

        /**
         * use increasing time for the comparison, then decreasing lane number
         *
         * @param o1
         * @param o2
         * @return
         */
        public int compare(final WimnetTally o1, final WimnetTally o2) {
            // The sub-period id is added to the millisecond time, so it only breaks ties between
            // sub-periods with the same start, e.g. ids 1 and 2 at the same hour differ by 1 ms
            // and id 1 sorts first.
            long t1 = o1.getTime() + o1.subPeriodId;//period is really start of period, 0=start hour
            long t2 = o2.getTime() + o2.subPeriodId;
            int result = Long.compare(t1, t2);
            if (result == 0) {
                // For equal times a higher lane sorts first: lane 1 against lane 3 gives 3 - 1 =
                // 2, placing lane 3 ahead.
                return o2.lane - o1.lane;
            } else {
                return result;
            }
        }
    }
    // tallies properties
    private final HashMap<String, Double> props = new HashMap<String, Double>(); // this should always be used everywhere in the class

    @Override
    public boolean equals(Object o) {
        // Equality compares start time and location id only; lane, channel, sub-period and every
        // count are ignored.
        WimnetObject wo = (WimnetObject) o;
        return (getTime() == wo.getTime() && getLocId() == wo.getLocId());
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // The hash mixes only time and location, the same fields that equals uses.
        int result = 1;
        result = prime * result + ((Long) getTime()).hashCode();
        result = prime * result + ((Integer) getLocId()).hashCode();
        return result;
    }
    // other things we need in a tally..
    private long m_VehId;
    private int lane;
    private int channel;
    // time properties
    private int year;
    private int month;
    private int day;
    private int hour;
    private int dayOfWeek;
    /**
     * Millisecond value set by setTime from the calendar after its hour is zeroed; read back
     * through getDay.
     */
    private long day_start;
    /**
     * 0 marks a whole-hour tally, and 1..n selects a sub-period within the hour.
     */
    private int subPeriodId;

    public WimnetTally() {
    }

    public int getLane() {
        return lane;
    }

    public void setLane(int value) {
        lane = value;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int value) {
        channel = value;
    }

    /**
     * A whole-hour tally is always 60 minutes; otherwise the length comes from "spl", which itself
     * reads as 60 when absent.
     */
    public int getDurationMins() {
        if (!isSubPeriod()) {
            return 60;
        }
        return getSubPeriodDurationMins();
    }

    /**
     * For sub-periods the end is start plus id times the length, e.g. 15-minute sub-period 2 ends
     * 30 minutes after the stored time.
     */
    public long getEndTime() {
        if (subPeriodId == 0) {
            return super.getTime() + getDurationMins() * 60000;
        }
        // start time + period length * period, period 1..n
        return super.getTime() + subPeriodId * getDurationMins() * 60000;
    }

    /**
     * Counts every stored key, layout keys such as "spl" or "numcstal" included.
     */
    public int size() {
        return props.size();
    }

    /**
     * Ints are stored as doubles like every other property, so all readers go through the same
     * map.
     */
    public void setProperty(String name, int value) {
        props.put(name, (double) value);
    }

    public void setProperty(String name, double value) {
        props.put(name, value);
    }

    /**
     * get a named property, or the default if it is missing
     *
     * @param value property name
     * @param defaultValue
     * @return
     */
    public int getProperty(String value, int defaultValue) {
        // A missing key makes get return null and unboxing it throws, so the catch yields the
        // default; a stored fraction is truncated, e.g. 2.7 reads as 2.
        try {
            return props.get(value).intValue();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * get a named property, or the default if it is missing
     *
     * @param value property name
     * @param defaultValue
     * @return
     */
    public double getProperty(String value, double defaultValue) {
        // Same null-to-default path as the int overload, but the stored value is returned without
        // truncation.
        try {
            return props.get(value).doubleValue();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * check if a named property exists
     *
     * @param name
     * @return
     */
    public boolean hasProperty(String name) {
        return props.get(name) != null;
    }

    /**
     * return an iterator of map entries
     *
     * @return
     */
    public java.util.Iterator<Map.Entry<String, Double>> entrySet() {
        // Rewrites "numvehs" with its own value before iterating; when the key is absent this
        // stores 0, so callers always find a numvehs entry.
        setProperty("numvehs", getVehCount());
        return props.entrySet().iterator();
    }

    public Iterator<String> getKeys() {
        setProperty("numvehs", getVehCount());
        return props.keySet().iterator();
    }

    @Override
    public void setTime(long value) {
        GregorianCalendar cal = TimeUtils.newCalendar(value);
        setTime(cal);
    }

    /**
     * The superclass gets the exact millis before resetHour works on the calendar, so any change
     * resetHour makes reaches only the derived fields, not the stored time.
     */
    private void setTime(GregorianCalendar cal) {
        super.setTime(cal.getTimeInMillis());
        TimeUtils.resetHour(cal);
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is stored as 0.
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        // Holds the Calendar constant, where Sunday is 1 and Saturday is 7.
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Only the hour is zeroed here; minutes and smaller fields keep whatever resetHour left in
        // the calendar.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        day_start = cal.getTimeInMillis();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDate() {
        return day;
    }

    public int getSubPeriodStartMinute() {
        if (!isSubPeriod()) {
            return 0;
        }
        // Sub-period 3 of 15 minutes starts at 15 * (3 - 1) = 30 minutes past the hour.
        return getDurationMins() * (getSubperiod() - 1);
    }

    public int getHour() {
        return hour;
    }

    public long getDay() {
        return day_start;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * 1..n subperiods
     *
     * @return
     */
    public int getSubperiod() {
        return subPeriodId;
    }

    /**
     * "spl" is written only for ids above 0; setting 0 leaves an earlier "spl" in the map, though
     * getDurationMins then ignores it.
     */
    public void setSubperiod(int periodId, int periodDurationMins) {
        subPeriodId = periodId;
        if (subPeriodId > 0) {
            props.put("spl", (double) periodDurationMins);
        }
    }

    public boolean isSubPeriod() {
        return (subPeriodId > 0);
    }

    public int getSubPeriodDurationMins() {
        return getProperty("spl", 60);
    }

    public void setSubPeriodVolumeSummaries(int[] volumeSummaries) {
        // Zero or one summary says nothing about splitting the hour, so nothing is stored.
        if (volumeSummaries.length <= 1) {
            return;
        }
        // Integer division fixes the length: 4 summaries give 15 minutes, 7 give 8.
        int lengthMins = 60 / volumeSummaries.length;
        props.put("spl", (double) lengthMins);
        for (int i = 0; i < volumeSummaries.length; i++) {
            // Summaries land at zero-based positions of SUB_PERIOD_VOL, the first array entry
            // going to index 0.
            setProperty(StandardTallyProperties.SUB_PERIOD_VOL[i], volumeSummaries[i]);
        }
    }

    public void setSubPeriodVolume(int subPeriodId, int vehCount) {
        // The id indexes SUB_PERIOD_VOL directly, unlike getSubPeriodVolumeSummary, which
        // subtracts one.
        setProperty(StandardTallyProperties.SUB_PERIOD_VOL[subPeriodId], vehCount);
    }

    /**
     *
     * @param periodId 1-based sub period
     * @return
     */
    public int getSubPeriodVolumeSummary(int periodId) {
        // Period 1 reads index 0; the index is computed before getProperty runs, so period 0
        // throws instead of returning the default.
        return getProperty(StandardTallyProperties.SUB_PERIOD_VOL[periodId - 1], 0);
    }

    public int getVehCount() {
        return getProperty("numvehs", 0);
    }

    public void setVehCount(int value) {
        props.put("numvehs", (double) value);
    }
    
    public int addVehCount(int count) {
        return addTally("numvehs", count);
    }
    
    private int addTally(String tallyProp, int count) {
        // The current total is read as an int (missing gives 0) and written back as a double, e.g.
        // 5 plus 3 stores 8.0 and returns 8.
        int current = getProperty(tallyProp, 0);
        current += count;
        props.put(tallyProp, (double) current);
        return current;
    }

    public void addVehAndClassCount(int vehclass, int count) {
        // The total is raised even when the class is out of range and its count is dropped.
        addVehCount(count);
        addVehClassCount(vehclass, count);
    }

    /**
     * update number of axles, return new number
     *
     * @param axleStrikes
     * @return
     */
    public int addAxleCount(int axleStrikes) {
        return addTally("numaxles", axleStrikes);
    }

    /**
     * set number of axles
     *
     * @param axleStrikes
     */
    public void setAxleCount(int axleStrikes) {
        props.put("numaxles", (double) axleStrikes);
    }

    /**
     * count of vehicle axles sensed (includes partials)
     *
     * @return
     */
    public int getAxleCount() {
        return getProperty("numaxles", 0);
    }

    /**
     * get the count of vehicles of a class - default to zero
     *
     * @param vehclass
     * @return
     */
    public int getVehClassCount(int vehclass) {
        try {
            // Classes outside CLASS_TALLY_TAGS, negatives included, read as 0.
            return getProperty(StandardTallyProperties.CLASS_TALLY_TAGS[vehclass], 0);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }

    public void addVehClassCount(int vehclass, int value) {
        setVehClassCount(vehclass, getVehClassCount(vehclass) + value);
    }

    public void setVehClassCount(int vehclass, int value) {
        try {
            // Writes for classes outside the tag array are silently dropped.
            props.put(StandardTallyProperties.CLASS_TALLY_TAGS[vehclass], (double) value);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }

    public void setVehClassCounts(int[] classVolumes, int firstElementClass) {
        // "numcstal" becomes the array length, e.g. 13 counts starting at class 1 fill classes
        // 1..13 and store 13.
        setNumberOfClassTallies(classVolumes.length);
        for (int i = 0; i < classVolumes.length; i++) {
            setVehClassCount(i + firstElementClass, classVolumes[i]);
        }        
    }

    public void addVehClassCounts(int[] classVolumes, int firstElementClass) {
        if (classVolumes == null) {
            return;
        }
        // Sums are built first and then handed to setVehClassCounts, which also resets "numcstal"
        // to this array's length.
        int[] newVolumes = new int[classVolumes.length];
        for (int vehclass = 0; vehclass < classVolumes.length; vehclass++) {
            newVolumes[vehclass] = getVehClassCount(vehclass + firstElementClass) + classVolumes[vehclass];
        }
        setVehClassCounts(newVolumes, firstElementClass);
    }

    /**
     * this is the highest vehicle class included, not necessarily the number of
     * class tallies
     *
     * @return
     */
    public int getNumberOfClassTallies() {
        return getProperty("numcstal", 0);
    }

    public void setNumberOfClassTallies(int value) {
        setProperty("numcstal", value);
    }

    //<editor-fold defaultstate="collapsed" desc="length tallies">
    private LengthTallyRecordImpl ltr = null;

    public LengthTallyRecord getLengthTallies() {
        // The record holds no data of its own, so creating it lazily changes nothing in the map.
        if (ltr == null) {
            ltr = new LengthTallyRecordImpl(this);
        }
        return ltr;
    }

    public boolean hasLengthTallies() {
        // Length data lives in the property map, so it is seen whether or not the record has
        // been created.
        return getProperty("numlental", 0) > 0;
    }

    /**
     * A view over the owning tally: bin count and bin values are stored in the outer map under
     * "numlental" and the length tags.
     */
    private static class LengthTallyRecordImpl implements LengthTallyRecord {

        private WimnetTally data;

        private LengthTallyRecordImpl(WimnetTally wt) {
            data = wt;
        }

        @Override
        public void setNumberOfBins(int value) {
            data.setProperty("numlental", value);
        }

        @Override
        public int getNumberOfBins() {
            return data.getProperty("numlental", 0);
        }

        @Override
        public void addProperties(int[] allLengthBins) {
            if (allLengthBins == null) {
                return;
            }
            // Existing bin counts are added index by index; setProperties then resets "numlental"
            // to this array's length.
            int[] newLengths = new int[allLengthBins.length];
            for (int idx = 0; idx < allLengthBins.length; idx++) {
                newLengths[idx] = getCount(idx) + allLengthBins[idx];
            }
            setProperties(newLengths);
        }

        @Override
        public void setProperties(int[] allLengthBins) {
            if (allLengthBins == null) {
                return;
            }
            setNumberOfBins(allLengthBins.length);
            for (int idx = 0; idx < allLengthBins.length; idx++) {
                setCount(idx, allLengthBins[idx]);
            }
        }

        @Override
        public int getCount(int lengthBin) {
            try {
                // Bins outside LENGTH_TALLY_TAGS read as 0.
                return data.getProperty(StandardTallyProperties.LENGTH_TALLY_TAGS[lengthBin], 0);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                return 0;
            }
        }

        @Override
        public void setCount(int lengthBin, int count) {
            try {
                // Writes beyond the tag array are silently dropped.
                data.props.put(StandardTallyProperties.LENGTH_TALLY_TAGS[lengthBin], (double) count);
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }
    }
    //</editor-fold>

    public int getTruckCount(VehicleClassifier classifier) {
        if (classifier == null) {
            return 0;
        }
        int result = 0;
        try {
            int numclasses = getProperty("numcstal", 0);
            // Class 0 is skipped; classes 1 through "numcstal" are checked, and an exception from
            // the classifier ends the loop with the partial sum.
            for (int i = 1; i < numclasses + 1; i++) {
                if (classifier.isCommercial(i)) {
                    result += getVehClassCount(i);
                }
            }
            return result;
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * return cumulative count of class type
     *
     * @param classifier
     * @param vehClassType
     * @return
     */
    public int getClassCount(VehicleClassifier classifier, VehicleClassificationSuperType vehClassType) {
        if (classifier == null) {
            return 0;
        }
        int result = 0;
        try {
            int numclasses = getNumberOfClassTallies();
            // Same 1-based class walk as getTruckCount, matching each class's type against the
            // requested one.
            for (int i = 1; i < numclasses + 1; i++) {
                if (classifier.getVehicleClassType(i) == vehClassType) {
                    result += getVehClassCount(i);
                }
            }
            return result;
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * return array of vehicle classes counts values
     *
     * @return
     */
    public int[] getRawClassCounts() {
        int numclasses = getNumberOfClassTallies();
        if (numclasses > 0) {
            // The array is indexed by class number, so it has numcstal + 1 entries with class 0 at
            // index 0, e.g. 13 classes give 14 entries.
            int[] result = new int[numclasses + 1];
            for (int vehclass = 0; vehclass < numclasses + 1; vehclass++) {
                result[vehclass] = getVehClassCount(vehclass);
            }
            return result;
        }
        return new int[0];
    }

    /**
     * return total axles for this tally, using classifier
     *
     * @param classifier
     * @return
     */
    public int getAxleCount(VehicleClassifier classifier) {
        if (classifier == null) {
            return 0;
        }
        int result = 0;
        try {
            int numclasses = getNumberOfClassTallies();
            for (int i = 1; i < numclasses + 1; i++) {
                // Each class count is multiplied by that class's axles per vehicle, e.g. 4
                // vehicles of a 5-axle class add 20.
                result += getVehClassCount(i) * classifier.axlesPerVehicle(i);
            }
            return result;
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * return cumulative count of pedestrians and cyclists
     *
     * @param classifier
     * @return index 0 is pedestrians, index 1 is cyclists
     */
    public int[] getBikePedCount(VehicleClassifier classifier) {
        int[] result = new int[2];
        return result;
    }

    public double getSumSpeeds() {
        // Rebuilds the speed total from average times count, e.g. 80 kph over 10 vehicles gives
        // 800.
        return getAvgSpeed() * getVehCount();
    }

    public double getAvgSpeed() {
        return getProperty("avgspeed", 0);
    }

    public void setAvgSpeed(double kph) {
        props.put("avgspeed", kph);
    }

    /**
     * return average occupancy for the tally (0-100).
     *
     * @return
     */
    public double getAvgOccupancyPct() {
        return getProperty("avgocc", 0);
    }

    /**
     * set average occupancy for the tally (0-100).
     *
     * @param pct
     */
    public void setAvgOccupancyPct(double pct) {
        props.put("avgocc", pct);
    }

    /**
     * total occupancy from its constituent parts
     *
     * @return
     */
    public double getOccupancyMSecs() {
        // A 60-minute tally at 25 percent gives 60 * 60 * 1000 * 25 / 100 = 900000 ms.
        return getDurationMins() * 60 * 1000 * getAvgOccupancyPct() / 100;
    }

    /**
     * These three values describe the bin layout, so add merges them by taking the larger rather
     * than summing.
     */
    public void setSpeedProperties(int numberOfBins, double continuousBinLengthKph, double continuousBinStartKph) {
        setProperty("numspdtal", numberOfBins);
        setProperty("spdl", continuousBinLengthKph);
        setProperty("spdst", continuousBinStartKph);
    }

    public void setSpeedProperties(double[] allSpeedBinsKph, int[] speedCounts) {
        double sumSpeeds = 0;
        int totalCounts = 0;
        // Needs at least two bin edges for the width, and at least two counts, since a lone bin is
        // also the last one and would index edge -1.
        double speedBinWidth = allSpeedBinsKph[1] - allSpeedBinsKph[0];
        setSpeedProperties(speedCounts.length, speedBinWidth, allSpeedBinsKph[0]);
        for (int speedBin = 0; speedBin < speedCounts.length; speedBin++) {
            setVehSpeedCount(speedBin, speedCounts[speedBin]);
            totalCounts += speedCounts[speedBin];
            // estimate avg speed: each tally is the mid speed of the bin (first tally is zero)
            double bottomSpeed = (speedBin == 0) ? 0 : allSpeedBinsKph[speedBin - 1];
            double topSpeed = (speedBin == speedCounts.length - 1) ? allSpeedBinsKph[speedBin - 1] + speedBinWidth : allSpeedBinsKph[speedBin];
            // With edges [10, 20, 30] and counts [2, 4, 6], the midpoints are 5, 15 and 25 (the
            // last bin spans 20 to 20 + 10), giving 220 / 12, about 18.3.
            double avgSpeedOfBin = bottomSpeed + (topSpeed - bottomSpeed) / 2;
            sumSpeeds += speedCounts[speedBin] * avgSpeedOfBin;
        }
        // With no vehicles the stored average is left unchanged.
        if (totalCounts > 0) {
            setAvgSpeed(sumSpeeds / totalCounts);
        }
    }

    public void addSpeedProperties(double[] allSpeedBinsKph, int[] speedCounts) {
        double sumSpeeds = 0;
        int totalCounts = 0;
        double speedBinWidth = allSpeedBinsKph[1] - allSpeedBinsKph[0];
        // An existing layout is kept; the new edges only shape the midpoint estimate.
        if (!hasSpeedBins()) {
            setSpeedProperties(speedCounts.length, speedBinWidth, allSpeedBinsKph[0]);
        }
        for (int speedBin = 0; speedBin < speedCounts.length; speedBin++) {
            // After each bin is merged, the average is recomputed from the combined counts and
            // replaces the old average instead of being weighted against it.
            int oldSpeedCount = getVehSpeedCount(speedBin);
            setVehSpeedCount(speedBin, oldSpeedCount + speedCounts[speedBin]);
            totalCounts += getVehSpeedCount(speedBin);
            // estimate avg speed: each tally is the mid speed of the bin (first tally is zero)
            double bottomSpeed = (speedBin == 0) ? 0 : allSpeedBinsKph[speedBin - 1];
            double topSpeed = (speedBin == speedCounts.length - 1) ? allSpeedBinsKph[speedBin - 1] + speedBinWidth : allSpeedBinsKph[speedBin];
            double avgSpeedOfBin = bottomSpeed + (topSpeed - bottomSpeed) / 2;
            sumSpeeds += getVehSpeedCount(speedBin) * avgSpeedOfBin;
        }
        if (totalCounts > 0) {
            setAvgSpeed(sumSpeeds / totalCounts);
        }
    }

    public boolean hasSpeedBins() {
        return getProperty("numspdtal", 0) > 0;
    }

    public void setVehSpeedCount(int speedBin, int count) {
        try {
            // Bins outside SPEED_TALLY_TAGS are silently dropped.
            props.put(StandardTallyProperties.SPEED_TALLY_TAGS[speedBin], (double) count);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
        }
    }

    public int getVehSpeedCount(int speedBin) {
        try {
            // A missing bin makes get return null and the catch turns that into 0.
            return props.get(StandardTallyProperties.SPEED_TALLY_TAGS[speedBin]).intValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public HourlyTallyRecord.HourlySpeedTallyRecord getSpeeds() throws Exception {
        // Missing layout keys arrive as -1, so a tally without speed bins yields a record with -1
        // bins and the loop does not run.
        HourlyTallyRecord.HourlySpeedTallyRecord result
                = new HourlyTallyRecord.HourlySpeedTallyRecord(
                        getProperty("numspdtal", -1),
                        getProperty("spdst", -1d),
                        getProperty("spdl", -1d)
                );
        for (int speedBin = 0; speedBin < result.numberOfBins(); speedBin++) {
            // Bins past the tag array are left at whatever the record holds by default.
            if (speedBin < StandardTallyProperties.SPEED_TALLY_TAGS.length) {
                int sc = getProperty(StandardTallyProperties.SPEED_TALLY_TAGS[speedBin], 0);
                result.setCount(speedBin, sc);
            }
        }
        return result;
    }

    public int addSpeedCount(int speedBin, int count) {
        // Unlike setVehSpeedCount, an out-of-range bin throws here, because the tag index is
        // evaluated unguarded.
        return addTally(StandardTallyProperties.SPEED_TALLY_TAGS[speedBin], count);
    }

    //****************************** vendor data
    public class VendorCodeTally {

        public boolean hasCodes;
        public final int[] countOfCodes = new int[StandardTallyProperties.VENDOR_CODES.length];
        /**
         * Index of the highest code with a positive count, or -1 when none has one.
         */
        public int maxCode = -1;

        /**
         * Takes a copy of the code counts when built, so later changes to the tally do not show up
         * in it.
         */
        private VendorCodeTally(WimnetTally wt) {
            maxCode = -1;
            hasCodes = false;
            for (int i = 0; i < StandardTallyProperties.VENDOR_CODES.length; i++) {
                countOfCodes[i] = wt.getProperty(StandardTallyProperties.VENDOR_CODES[i], 0);
                if (countOfCodes[i] > 0) {
                    hasCodes = true;
                    maxCode = i;
                }
            }
        }
    }

    public VendorCodeTally getVendorCodes() {
        return new VendorCodeTally(this);
    }

    public void setVendorCodes(int[] data) {
        // Zero and negative entries are skipped, leaving any earlier value for that code in place.
        for (int i = 0; i < data.length; i++) {
            try {
                if (data[i] > 0) {
                    setProperty(StandardTallyProperties.VENDOR_CODES[i], data[i]);
                }
            } catch (Exception ex) {
                ///exception is caught for the case where the data length > property length
            }
        }
    }

    public void assign(WimnetTally tally) {
        // The superclass setter is used directly, so the calendar fields are not recomputed here
        // but copied below.
        super.setTime(tally.getTime());
        super.setLocId(tally.getLocId());
        super.setTransmetrictag(tally.getTransmetrictag());
        super.setVendorstatus(tally.getVendorstatus());
        m_VehId = tally.m_VehId;
        channel = tally.channel;
        lane = tally.lane;
        year = tally.year;
        month = tally.month;
        day = tally.day;
        hour = tally.hour;
        dayOfWeek = tally.dayOfWeek;
        day_start = tally.day_start;
        subPeriodId = tally.subPeriodId;
        props.clear();
        // The map is replaced wholesale; an existing length record stays valid because it reads
        // through this tally's own map.
        props.putAll(tally.props);
    }

    @Override
    public String toString() {
        // Produces id:location:time:vehicle count:vehicle id.
        StringBuilder sb = new StringBuilder();
        sb.append(super.getId());
        sb.append(':');
        sb.append(getLocId());
        sb.append(':');
        sb.append(getTime());
        sb.append(':');
        sb.append(getVehCount());
        sb.append(':');
        sb.append(m_VehId);
        return sb.toString();
    }

    public long getVehId() {
        return m_VehId;
    }

    public void setVehId(long value) {
        m_VehId = value;
    }

    /**
     * remove ALL tally data, including predefined standard properties
     */
    public void clearTallies() {
        // Layout keys go too, so after clearing, a sub-period tally's length reads as the
        // 60-minute default again.
        props.clear();
    }

    /**
     * Add the local properties of newTally into result
     *
     * @param newTally - added to="result"
     * @param result - tally added to
     */
    public static void add(WimnetTally newTally, WimnetTally result) {
        // Vehicle counts are read before the loop sums them; they weight the averages.
        int newVehs = newTally.getVehCount();
        int resultVehs = result.getVehCount();
        Iterator<Map.Entry<String, Double>> newTallyEntries = newTally.props.entrySet().iterator();
        while (newTallyEntries.hasNext()) {
            Map.Entry<String, Double> newTallyEntry = newTallyEntries.next();
            if (!result.hasProperty(newTallyEntry.getKey())) {
                // The value is copied as is, so an average found only in newTally is carried over
                // without weighting.
                result.props.put(newTallyEntry.getKey(), newTallyEntry.getValue()); // no other tally has this one, so just add it.
            } else {
                double existingValue = result.props.get(newTallyEntry.getKey());
                String name = newTallyEntry.getKey();
                double newValue = newTallyEntry.getValue();
                // Layout properties take the larger value, since adding bin counts or lengths
                // would make no sense; averages are weighted by vehicle count and all others are
                // summed.
                if (useMax(name)) {
                    //int values only
                    int nct = (int) newValue;
                    int ect = (int) existingValue;
                    if (nct != ect) {
                        // E.g. "numcstal" of 13 and 15 leaves 15; equal values leave the entry
                        // untouched.
                        int larger = (nct > ect) ? nct : ect;
                        result.props.put(name, (double) larger);
                    }
                } else if (name.equals("avgspeed") || name.equals("avgocc")) {
                    // When neither tally has vehicles the result's average is kept.
                    if (newVehs + resultVehs > 0) {
                        // E.g. 80 kph over 10 vehicles merged into 60 kph over 30 gives (800 +
                        // 1800) / 40 = 65.
                        result.props.put(name, (newValue * newVehs + existingValue * resultVehs) / (newVehs + resultVehs));
                    }
                } else {
                    try {
                        double nv = newValue;
                        double ev = existingValue;
                        result.props.put(name, nv + ev);
                    } catch (Exception e) {
                        //keep the existing value on failure
                    }
                }
            }
        }
    }

    /**
     * These keys describe bin and period layout, not counts.
     */
    private static boolean useMax(String property) {
        return property.equals("numcstal")
                || property.equals("spl")
                || property.equals("numspdtal")
                || property.equals("numlental")
                || property.equals("spdl")
                || property.equals("spdst");
    }

    /**
     * Add vehicle and other details from the supplied tally into me
     *
     * @param newTally
     */
    public void add(WimnetTally newTally) {
        // Merges newTally's properties into this tally; newTally is only read.
        add(newTally, this);
    }

}
