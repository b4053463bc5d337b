package com.wellalin.traffic.common;

import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A unique record structure used in the wimnet server to
 * store an hour of tallies
 */
public class HourlyTallyRecord implements Comparable<HourlyTallyRecord>, TimedObject {

    /**
     * Channel ids index straight into the channels array, so every id passed to a constructor or
     * accessor must be in 0..99; a larger id throws ArrayIndexOutOfBoundsException.
     */
    private final static int MAX_CHANNELID = 100;


    /**
     * 
     * @param time
     * @param minChannel
     * @param maxChannel
     */
    public HourlyTallyRecord(long time, int minChannel, int maxChannel) {
        // A 60 minute sub-period is above the 30 minute cut-off, so records built this way keep
        // only the hourly summary and have no sub-periods.
        this(time, minChannel, maxChannel, 60);
    }

    /**
     * 
     * @param time
     * @param station
     * @param subPeriodMins
     */
    public HourlyTallyRecord(long time, TrafficMonitoringStation station, int subPeriodMins) {
        // minChannel and maxChannel come from the station, but only positions whose channel is
        // accepted get a tally, so slots inside that range may stay null.
        int[] c = station.getMinMaxChannels();
        minChannel = c[0];
        maxChannel = c[1];
        for (LoggingPosition lp : station.getMonitoredPositions()) {
            try {
                // Any exception while building one position, including a channel outside 0..99,
                // drops just that position and keeps the rest of the record.
                channels[lp.getChannel()] = new HourlyChannelTally(time, lp.getLaneAsInt(), lp.getChannel(), subPeriodMins);
                channels[lp.getChannel()].setDirection(lp.getDirection(true), lp.getDirection(false), lp.getMFR());
                channels[lp.getChannel()].setLocId(lp.getId());
            } catch (Exception nex) {
                // not a wimnet compatible loggingposition
            }
        }
    }

    /**
     * 
     * @param time
     * @param minChannel
     * @param maxChannel
     * @param subPeriodMins
     */
    public HourlyTallyRecord(long time, int minChannel, int maxChannel, int subPeriodMins) {
        this.minChannel = minChannel;
        this.maxChannel = maxChannel;
        // Every channel from minChannel to maxChannel inclusive gets a tally, with the lane number
        // set equal to the channel id.
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            channels[channelId] = new HourlyChannelTally(time, channelId, channelId, subPeriodMins);
        }
    }

    /**
     * 
     * @param time
     * @param channelIds
     * @param subPeriodMins
     */
    public HourlyTallyRecord(long time, int[] channelIds, int subPeriodMins) {
        // The sentinels only survive when channelIds is empty; the record then has no usable
        // channels, and getTime would index channels with Integer.MAX_VALUE.
        this.minChannel = Integer.MAX_VALUE;
        this.maxChannel = Integer.MIN_VALUE;
        for (int i = 0; i < channelIds.length; i++) {
            if (channelIds[i] < minChannel) {
                minChannel = channelIds[i];
            }
            if (channelIds[i] > maxChannel) {
                maxChannel = channelIds[i];
            }

            // Ids between the smallest and the largest that are not listed stay null, so channel
            // ids {2, 5} leave slots 3 and 4 empty while numberOfChannels still reports 4.
            channels[channelIds[i]] = new HourlyChannelTally(time, channelIds[i], channelIds[i], subPeriodMins);
        }
    }


    /*
     * c h a n n e l v a l u e s
     * Array isn't accessible, use wrapper functions instead
     */
    private final HourlyChannelTally[] channels = new HourlyChannelTally[MAX_CHANNELID];
    private int minChannel = 0;
    private int maxChannel = 0;


    /*
     * Other values
     */
    private EPACriteriaPollutantRecord pollutants = null;

    /**
     * 
     * @return
     */
    public EPACriteriaPollutantRecord getCriteriaPollutant() {
        // Created on first request so records with no pollutant data do not carry one.
        if (pollutants == null) {
            pollutants = new EPACriteriaPollutantRecord();
        }
        return pollutants;
    }

    /**
     * 
     * @return
     */
    @Override
    public long getTime() {
        // Time, sub-period length and sub-period count are all read from the minChannel tally, so
        // that tally must exist; these three methods throw NullPointerException otherwise.
        return channels[minChannel].getTime();
    }

    /**
     * 
     * @return
     */
    public int getSubPeriodMins() {
        return channels[minChannel].getSubPeriodMins();
    }

    /**
     * 
     * @return
     */
    public int numberOfSubPeriods() {
        return channels[minChannel].numberOfSubPeriods();
    }

    /**
     * 
     * @param channelId
     * @return
     */
    public HourlyChannelTally getHourlyChannelTally(int channelId) {
        return channels[channelId];
    }

    /**
     *
     * @param channelId
     * @param tagID
     */
    public void setTransmetrictag(int channelId, int tagID) {
        channels[channelId].setTransmetrictag(tagID);
    }

    /**
     * 
     * @param channelId
     * @return
     */
    public boolean hasChannel(int channelId) {
        return channels[channelId] != null;
    }

    /**
     * 
     * @return
     */
    public int numberOfChannels() {
        // This is the width of the id range, not the number of tallies present; gaps in the range
        // are counted too.
        return maxChannel - minChannel + 1;
    }

    /**
     * 
     * @return
     */
    public int getMinChannel() {
        return minChannel;
    }

    /**
     * 
     * @return
     */
    public int getMaxChannel() {
        return maxChannel;
    }

    /**
     * 
     * @return
     */
    public List<HourlyChannelTally> getHourlyChannelTalliesAsList() {
        List<HourlyChannelTally> result = new ArrayList<HourlyChannelTally>();
        // Scans the whole array rather than min..max, so it returns only non-null tallies, in
        // ascending channel order.
        for (int channelId = 0; channelId < channels.length; channelId++) {
            if (hasChannel(channelId)) {
                result.add(channels[channelId]);
            }
        }

        return result;
    }

    /**
     *
     * @return
     */
    public Iterator<HourlyChannelTally> getHourlyChannelTallies() {
        return getHourlyChannelTalliesAsList().iterator();
    }

    /**
     * Get all channel tallies for a specific time interval (subperiod).
     * XXX - note sometimes a channelID returns a null value.
     * @param period
     * @return
     */
    public Iterator<WimnetTally> getPeriodTallies(int period) {
        ArrayList<WimnetTally> result = new ArrayList<WimnetTally>();
        // Unlike getHourlyChannelTally(dirTo, lane), this loop and the ones in
        // getHourlyChannelTallyByLocID, getAxleCount and both getVehCount methods do not skip null
        // slots, so a gap in the channel range throws NullPointerException.
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            result.add(channels[channelId].getSubperiod(period));
        }
        return result.iterator();
    }

    /**
     * 
     * @param locid
     * @return
     */
    public HourlyChannelTally getHourlyChannelTallyByLocID(int locid) {
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            if (channels[channelId].getLocId() == locid) {
                return channels[channelId];
            }
        }

        return null;
    }

    /**
     *
     * @param dirTo
     * @param lane
     * @return
     */
    public HourlyChannelTally getHourlyChannelTally(int dirTo, int lane) {
        // Returns the first channel, by ascending id, that matches both lane and direction.
        for (int channelId = minChannel; channelId <= maxChannel; channelId++) {
            if (channels[channelId] != null) {
                if (channels[channelId].getLane() == lane
                    && channels[channelId].getDirectionTo() == dirTo) {
                    return channels[channelId];
                }
            }
        }

        return null;
    }

    /**
     * 
     * @return
     */
    public int getAxleCount() {
        int result = 0;
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            result += channels[channelId].getHourlySummary().getAxleCount();
        }
        return result;
    }

    /**
     * 
     * @return
     */
    public int getVehCount() {
        int result = 0;
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            result += channels[channelId].getHourlySummary().getVehCount();
        }
        return result;
    }

    /**
     * 
     * @param subPeriod
     * @return
     */
    public int getVehCount(int subPeriod) {
        int result = 0;
        for (int channelId = minChannel; channelId < maxChannel + 1; channelId++) {
            result += channels[channelId].getSubperiod(subPeriod).getVehCount();
        }
        return result;
    }


    /**
     * keep same lanes, but assign axles to the lanes with same approx number
     * of vehicles in each lane.
     * Assumes only turning movements, so any extra vehicles on a lane will have
     * constant axle count to a specific vehicle class.
     *
     * This works on the basis of statistics. Suppose one hour records 10 veh
     * in one lane (86 axles) and 5 veh in another ​lane (45 axles) (ATC in US)
     * We do not know how the actual axles split across the multiple vehicles
     * So we get 1 extra veh to distribute. Statistically on different samples,
     * over time, it will average out to be in different lanes. If there are two extra
     * ​vehicles, but all on one lane then it will also average out each time as there will
     * potentially be varying distributions. Also, getting vehicle counts right is
     * more important than getting axle counts right.
     * Each hourly result with vehicles in each lane keeps its axle count.
     * Average number of axles per lane is same as originally analysed.
     * Note that the number of vehicles in each lane is in the range of [axle total/num lanes]
     * And there is just one extra vehicle for each lane.
     *
     * @param sourceAxleInputs axle hours, optimised with convertAxlesToVehicles -
     * proportionately split vehicle count across different lanes
     * @param acm to convert axles to vehicles.
     * @return each hourly tally record will have a number of vehicles.
     */
    public static List<HourlyTallyRecord> convertAxlesToVehiclesKeepLanes(
        List<HourlyTallyRecord> sourceAxleInputs, TrafficFactorManager acm) throws Exception
    {
        // source data is axles from sources and may vary in number of sites
        ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();

        // These totals run across every tally and sub-period of every input record, so rounding
        // error is carried over from one conversion to the next, not reset per lane.
        EventCountTotal Vehicles  = new EventCountTotal();
        EventCountTotal Axles     = new EventCountTotal();

		for (HourlyTallyRecord sourceAxleRecord : sourceAxleInputs) {
			
			// make vehicles for each channel in the source
			Iterator<HourlyTallyRecord.HourlyChannelTally> chIt = sourceAxleRecord.getHourlyChannelTallies();
			while (chIt.hasNext()) {

				HourlyTallyRecord.HourlyChannelTally hct 	= chIt.next();
                // One EventCountHour is reused for the summary and each sub-period; convert
                // overwrites its values each time.
                HourlyTallyRecord.EventCountHour hourly     = new HourlyTallyRecord.EventCountHour();

				{
                    WimnetTally summary = hct.getHourlySummary();
                    // The hourly summary and each of its sub-periods are converted separately and
                    // all feed the same running residual.
                    convert(summary, Vehicles, Axles, hourly, acm);
				}

                for (int idx = 0; idx < hct.numberOfSubPeriods(); idx++) {
                    WimnetTally subPerid = hct.getSubperiod(idx);
                    convert(subPerid, Vehicles, Axles, hourly, acm);
                }
			}

            // The input records are changed in place and then returned, so the result holds the
            // same objects as sourceAxleInputs.
            result.add(sourceAxleRecord);
		}

		return result;
    }

    /**
     * Replaces the axle count in wt with a rounded, residual-corrected axle count and writes a
     * vehicle count next to it, using a single lane.
     */
    private static void convert(WimnetTally wt,
                                EventCountTotal Vehicles,
                                EventCountTotal Axles,
                                EventCountHour hourly,
                                TrafficFactorManager acm) {
        int hourlyAxleCount         = wt.getAxleCount();

        double hourlyVehicleCount   = acm.convertAxleCount(hourlyAxleCount);

        // make vehicle hourly for each channel
        hourly.set(hourlyAxleCount, hourlyVehicleCount, 1);

        Vehicles.InLane += hourly.VehiclesPerLane;
        Axles.InLane    += hourly.AxlesPerLane;

        // Adding the running residual keeps the output total close to the unrounded total: for
        // example 2.4 then 2.4 vehicles give 2, then round(2.4)+round(0.4)=2, leaving a residual
        // of round(4.8-4)=1 to add to the next result.
        int vehiclesToAddToLane = (int) Math.round(hourly.VehiclesPerLane) + Vehicles.ResidualPerLane;
        int axlesToAddToLane    = (int) Math.round(hourly.AxlesPerLane) + Axles.ResidualPerLane;

        // A negative result can only come from a negative residual or a negative converted count;
        // wt is then left unchanged and the totals are not advanced.
        if (vehiclesToAddToLane<0 || axlesToAddToLane<0) {
            // invalid so skip
        } else {
            // store it
            wt.setVehCount(vehiclesToAddToLane);
            wt.setAxleCount(axlesToAddToLane);

            Vehicles.ActuallyAddedToLane += vehiclesToAddToLane;
            Axles.ActuallyAddedToLane += axlesToAddToLane;

            Vehicles.updateResidual();
            Axles.updateResidual();
        }
    }


    /**
     * this will split the output across multiple lanes and does not keep same number of axles
     * across different lanes. This statistical approach ensures the average number of vehicles
     * in each lane is the same and the number of axles in each lane is also average.
     *
     * It should permit the output to be used in queue theory where arrivals occur
     * in multiple lanes at same time and a split is managed by other techniques.
     *
     * A site will be two records, each in a different lane.
     *
     * This works on the basis of statistics. ​Suppose one hour records 10 veh
     * in one lane (86 axles) and 5 veh in another ​lane (45 axles) (ATC in US)
     * We do not know how the actual axles split across the multiple vehicles
     * So we get 1 extra veh to distribute. Statistically on different samples,
     * over time, it will average out to be in different lanes. If there are two extra
     * ​vehicles, but all on one lane then it will also average out each time as there will
     * potentially be varying distributions. Also, getting vehicle counts right is
     * more important than getting axle counts right.
     *
     * Note that the number of vehicles in each lane is in the range of [axle total/num lanes]
     * And there is just one extra vehicle for each lane.
     *
     * Note that there will be multiple results per input.
     *
     * @param sourceAxleInputs axle hours, optimised with convertAxlesTovehicles.
     * @param newChannelIds set of channels to split each hour across. One channel can be a top level
     * channel id if the hour is not to be split.
     * @param newLocIDs location id assigned to the channel at the same index in newChannelIds.
     * @param acm to convert axles to vehicles.
     * @return one record per source hour, with all of newChannelIds assigned to it.
     * Hours whose counts would become negative get zero counts.
     */
    public static List<HourlyTallyRecord> convertAxlesToVehiclesAndDistributeAcrossLanes(
            List<HourlyTallyRecord> sourceAxleInputs, int[] newChannelIds, int[] newLocIDs, TrafficFactorManager acm) 
		throws Exception
    {
        // source data is axles from sources and may vary in number of sites
        ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();

        EventCountTotal Vehicles  = new EventCountTotal();
        EventCountTotal Axles     = new EventCountTotal();

		for (int si=0; si<sourceAxleInputs.size(); si++) {

            // make an output record
            HourlyTallyRecord sourceAxleRecord  = sourceAxleInputs.get(si);
            // Each source hour becomes a new record holding only the hourly summary on every id in
            // newChannelIds; newLocIDs must be at least as long as newChannelIds.
            HourlyTallyRecord destSplitRecord   = new HourlyTallyRecord(sourceAxleRecord.getTime(), newChannelIds, 60);

            // the source data is hourly
            HourlyTallyRecord.EventCountHour hourly  = new HourlyTallyRecord.EventCountHour();

            // The axle count is summed over every channel of the source hour before the split, so
            // the source record must have no gaps in its channel range.
            int hourlyAxleCount         = sourceAxleRecord.getAxleCount();
            double hourlyVehicleCount   = acm.convertAxleCount(hourlyAxleCount);

            // make vehicle hourly for each channel
            hourly.set(hourlyAxleCount, hourlyVehicleCount, newChannelIds.length);

            Vehicles.InLane += hourly.VehiclesPerLane;
            Axles.InLane    += hourly.AxlesPerLane;

            int vehiclesToAddToLane = (int) Math.round(hourly.VehiclesPerLane) + Vehicles.ResidualPerLane;
            int axlesToAddToLane    = (int) Math.round(hourly.AxlesPerLane) + Axles.ResidualPerLane;

            if (vehiclesToAddToLane<0 || axlesToAddToLane<0) {
                // invalid, so store zero counts
                for (int i=0; i<newChannelIds.length; i++) {
                    HourlyChannelTally channelTally = destSplitRecord.getHourlyChannelTally(newChannelIds[i]);

                    channelTally.getHourlySummary().setVehCount(0);
                    channelTally.getHourlySummary().setAxleCount(0);
                    channelTally.setLocId(newLocIDs[i]);
                }
            } else {

                for (int i=0; i<newChannelIds.length; i++) {
                    HourlyChannelTally channelTally = destSplitRecord.getHourlyChannelTally(newChannelIds[i]);

                    channelTally.getHourlySummary().setVehCount(vehiclesToAddToLane);
                    channelTally.getHourlySummary().setAxleCount(axlesToAddToLane);
                    channelTally.setLocId(newLocIDs[i]);
                }

                // The residual tracks one lane's share only, since the same amount is written to
                // every channel.
                Vehicles.ActuallyAddedToLane += vehiclesToAddToLane;
                Axles.ActuallyAddedToLane += axlesToAddToLane;

                Vehicles.updateResidual();
                Axles.updateResidual();
            }

			result.add(destSplitRecord);
        }

		return result;
    }
    /** package tool */
    private static class EventCountTotal {
        private double InLane               = 0;
        private int ActuallyAddedToLane     = 0;
        private int ResidualPerLane         = 0;

        public void updateResidual() {
            // The residual is the rounded gap between the exact running total and what was
            // actually written; it is added to the next amount before that is written.
            ResidualPerLane = (int) Math.round(InLane - ActuallyAddedToLane);
        }
    }
    /** package tool */
    private static class EventCountHour {
        private double AxlesPerLane         = 0;
        private double VehiclesPerLane      = 0;

        public void set(int hourlyAxleCount, double hourlyVehicleCount, int numChannels) {
            // numChannels must be non-zero; with 0 the shares become infinite or NaN.
            AxlesPerLane = (double)hourlyAxleCount / numChannels;
            VehiclesPerLane = hourlyVehicleCount / numChannels;
        }

    }

    /**
     *
     * @param sourceAxleInputs
     * @param acm
     * @throws Exception
     */
    public static void convertAxlesToVehicles(List<HourlyTallyRecord> sourceAxleInputs, TrafficFactorManager acm) throws Exception {
        // Residuals are indexed by lane number, so every lane must be in 0..31. Unlike the methods
        // above, this keeps a separate double residual per lane.
        double[] residualsPerLane = new double[32];

        // for each axle record, scale from start
        for (int i = 0; i < sourceAxleInputs.size(); i++) {
            HourlyTallyRecord htr = sourceAxleInputs.get(i);

            // for each of its lane components if is used
            Iterator<HourlyTallyRecord.HourlyChannelTally> it = htr.getHourlyChannelTallies();
            while (it.hasNext()) {
                HourlyTallyRecord.HourlyChannelTally ht = it.next();

                // set some values for each subcomponent, based on an hourly 
                // summary component
                int axleCount = ht.getHourlySummary().getAxleCount();
                // Earlier rounding error for the same lane is added, so 1.6 vehicles followed by
                // 1.6 give 2 then 1, totalling 3 out of 3.2.
                double vehs = acm.convertAxleCount(axleCount) + residualsPerLane[ht.getLane()];
                int roundedVehs = (int) Math.round(vehs);

                // The residual is stored as the exact value minus the rounded value, so it is
                // negative after rounding up and lowers the next amount for that lane.
                residualsPerLane[ht.getLane()] = vehs - roundedVehs;

                // Only the hourly summary is set; sub-period vehicle counts and axle counts are
                // left as they were.
                ht.getHourlySummary().setVehCount(roundedVehs);
            }
        }
    }

    /**
     * A class for identifying a channel, storing the lane number, direction travelled and lane status
     * Lanes have different direction for specific hours of day in theory usually.
     * This is an entire hour with DATA in it for a specific channel
     */
    public static class HourlyChannelTally implements TimedObject {
        private int directionFrom;          // historic
        private int directionTo;            // historic
        private LanePurpose lanePurpose;    // historic
        private final WimnetTally hourlySummary;
        private WimnetTally[] subPeriods = new WimnetTally[0];


        /**
         * 
         * @param time
         * @param laneID
         * @param channelID
         * @param subPeriodInterval
         */
        private HourlyChannelTally(long time, int laneID, int channelID, int subPeriodInterval) {
            hourlySummary = new WimnetTally();
            hourlySummary.setTime(time);
            hourlySummary.setLane(laneID);
            hourlySummary.setChannel(channelID);

            // intervals above 30 minutes keep only the hourly summary
            if (subPeriodInterval <= 30) {
                setupSubPeriodRecords(subPeriodInterval);
            }
        }

        /**
         * 
         * @return
         */
        public WimnetTally getHourlySummary() {
            return hourlySummary;
        }


        /**
         * 
         * @param intervalMinutes
         */
        private void setupSubPeriodRecords(int intervalMinutes) {
            subPeriods = new WimnetTally[60 / intervalMinutes];
            for (int periodId = 0; periodId < subPeriods.length; periodId++) {
                subPeriods[periodId] = new WimnetTally();
                // Each sub-period copies time, lane and channel from the hourly summary, so the
                // summary must be filled in before this runs.
                subPeriods[periodId].setTime(getTime());
                subPeriods[periodId].setLane(getLane());
                subPeriods[periodId].setChannel(getChannel());
                // Sub-period numbers start at 1, while getSubperiod indexes start at 0.
                subPeriods[periodId].setSubperiod(periodId + 1, intervalMinutes);
            }
        }

        /**
         * Find the 'subperiod interval' (in minutes) used to divide up this hour of data.
         * e.g. if dividing into 10 minute intervals, then 10 would be returned
         * @return the subperiod interval in minutes, or 0 if no intervals are contained within this data
         */
        
        public int getSubPeriodMins() {
            // Integer division means an interval that does not divide 60 evenly cannot be
            // recovered; 7 gives 8 periods, which reads back as 7, but 25 gives 2 periods, which
            // reads back as 30.
            return (numberOfSubPeriods() > 0) ? (60 / numberOfSubPeriods()) : 0;
        }

        /**
         * 
         * @param index
         * @return
         */
        public WimnetTally getSubperiod(int index) {
            return subPeriods[index];
        }

        /**
         * 
         * @return
         */
        public int numberOfSubPeriods() {
            return subPeriods.length;
        }

        /**
         * Date of this hourly record
         * @return
         */
        @Override
        public long getTime() {
            return hourlySummary.getTime();
        }

        public void setTransmetrictag(int tag) {
            this.hourlySummary.setTransmetrictag(tag);
            
            for (int periodId = 0; periodId < subPeriods.length; periodId++) {
                this.subPeriods[periodId].setTransmetrictag(tag);
            }
        }
        /**
         * 
         */
        public int getChannel() {
            return hourlySummary.getChannel();
        }

        /**
         * 
         */
        public void setChannel(int ch) {
            hourlySummary.setChannel(ch);
            
            for (int periodId = 0; periodId < subPeriods.length; periodId++) {
                this.subPeriods[periodId].setChannel(ch);
            }
        }

        /**
         * 
         */
        public void setLane(int value) {
            hourlySummary.setLane(value);
            for (WimnetTally tally : subPeriods) {
                if (tally != null) {
                    tally.setLane(value);
                }
            }
        }

        /**
         * 
         */
        public int getLane() {
            return hourlySummary.getLane();
        }

        /**
         * 
         */
        public void setDirection(int toDir, int fromDir, LanePurpose purpose) {
            lanePurpose = purpose;
            directionTo = toDir;
            directionFrom = fromDir;
        }

        /**
         * 
         */
        public int getDirectionTo() {
            return directionTo;
        }

        /**
         * 
         */
        public int getDirectionFrom() {
            return directionFrom;
        }

        /**
         * 
         */
        public LanePurpose getLanePurpose() {
            return lanePurpose;
        }

        /**
         * 
         * @param locId
         */
        public void setLocId(int locId) {
            hourlySummary.setLocId(locId);
            for (WimnetTally tally : subPeriods) {
                if (tally != null) {
                    tally.setLocId(locId);
                }
            }
        }

        /**
         * 
         * @return
         */
        public int getLocId() {
            return hourlySummary.getLocId();
        }

        @Override
        public String toString() {
            return hourlySummary.toString();
        }
    }


    /**
     * Defines the number of speed bins. One bin is 0. Follows it, is a bin
     * from 0 to firstRegularBinKph. Then regsiter bins are from firstRegularBin 
     * to firstRegularBin + binWidth X numberRegbins.
     */
    public static abstract class HourlySpeedTallyScheme {
		public final ClassifiedSpeedDef TS;

        /**
         * Get a speed tally range for a binning
         * @param firstRegBinStartKph
         * @param regBinWidthKph
         * @throws Exception
         */
        protected HourlySpeedTallyScheme(double firstRegBinStartKph, double regBinWidthKph) throws Exception {
            
			// Rejects negative starts and bin widths of zero or less, since a zero width would
			// make every bin lookup divide by zero.
			if (firstRegBinStartKph < 0 || regBinWidthKph <= 0) {
                throw new Exception("Invalid binning " + firstRegBinStartKph + " " + regBinWidthKph);
			}

			RawTrafficDataHeader h = new RawTrafficDataHeader();
			TS = h.T.TS;
			// The shared scheme is always made with 30 bins, whatever number of bins a subclass
			// later reports.
			TS.setFrom("unknown", 30, regBinWidthKph, firstRegBinStartKph);
        }

		public final double firstBinWidth() {
			// falls back to the regular bin width when the first bin step is not positive
			return TS.getFirstBinStepKph() > 0 
				? TS.getFirstBinStepKph() 
				: TS.getOtherBinStepKph();
		}
        /**
         * 
         * @return
         */
        public final double firstRegularBinKph() {
            return TS.getFirstBinStepKph();
        }

        /**
         * 
         * @return
         */
        public final double regularBinWidthKph() {
            return TS.getOtherBinStepKph();
        }

        /**
         * The total number of speed bins
         * @return
         */
        public abstract int numberOfBins();

		public void assignTo(String useName, ClassifiedSpeedDef result) {
			// A null name becomes "unknown_" plus the bin count, so 25 bins gives "unknown_25".
			result.setFrom(useName != null ? useName : "unknown_" + numberOfBins(), numberOfBins(), 
				TS.getOtherBinStepKph(), TS.getFirstBinStepKph());
		}
    }

    /**
     * An array of speed counts stored in contiguous (proportionally equal) speed means.
     */
    public static class HourlySpeedTallyRecord extends HourlySpeedTallyScheme {

        /** count per speed bin; bin 0 is the first bin below firstRegularBinKph */
        private final int[] counts;

        /**
         * make a copy of the scheme as a new record.
         * @param template
         * @throws Exception
         */
        public HourlySpeedTallyRecord(HourlySpeedTallyScheme template) throws Exception {
			// The template count includes bin 0, so one is taken off here and added back in the
			// other constructor.
			this(template.numberOfBins() - 1, template.firstRegularBinKph(),
                template.regularBinWidthKph());
		}

        /**
         * creates a record with numberRegBins regular bins plus bin 0
         * @param numberRegBins
         * @param firstRegBinStartKph
         * @param regBinWidthKph
         * @throws Exception
         */
        public HourlySpeedTallyRecord(int numberRegBins, double firstRegBinStartKph, double regBinWidthKph) throws Exception {
			super(firstRegBinStartKph, regBinWidthKph);

			counts = new int[numberRegBins + 1];
        }

        /**
         * 
         * @return
         */
        @Override
        public int numberOfBins() {
            return counts.length;
        }

        /**
         * add all bins froim another speed record. Assumes speed record
         * has the same number of bins and each distribution is the same
         * width in speed & starts at a common speed & includes an unknown zero values bin
         * @param other
         */
        public void add(HourlySpeedTallyRecord other) throws Exception {

            // Only bin start and bin width are compared; a record with fewer bins throws
            // ArrayIndexOutOfBoundsException, and extra bins in the other record are ignored.
            if (regularBinWidthKph() != other.regularBinWidthKph()) {
                throw new Exception("Cannot add dissimilar speed records");
            }

            if (firstRegularBinKph() != other.firstRegularBinKph()) {
                throw new Exception("Cannot add dissimilar speed records");
            }

            for (int i = 0; i < counts.length; i++) {
                counts[i] += other.counts[i];
            }
        }

        /**
         * 
         * @param speedBin
         * @return
         */
        public int getCount(int speedBin) {
            // Out-of-range bins, including negative ones, read as 0 rather than throwing.
            try {
                return counts[speedBin];
            } catch (ArrayIndexOutOfBoundsException aioob) {
                return 0;
            }
        }

        /**
         * 
         * @param speedBin
         * @param value
         * @throws ArrayIndexOutOfBoundsException
         */
        public void setCount(int speedBin, int value) throws ArrayIndexOutOfBoundsException {
            counts[speedBin] = value;
        }

        public void addCount(int speedBin, int value) throws ArrayIndexOutOfBoundsException {
            counts[speedBin] += value;
        }

        /**
         * Get the start of a speed bin
         * @param speedBin 0 is unknown, 1 is the first regular bin etc
         * @return
         */
        public double getSpeedBinStart(int speedBin) {
            if (speedBin == 0) {
                return 0;
            } else {
                // For example, with the first regular bin at 10 kph and a width of 5, bin 3 starts
                // at 20 kph.
                return firstRegularBinKph() + (speedBin - 1) * regularBinWidthKph();
            }
        }

        /**
         * round speed to the nearest value and return if the speed was
         * matched.
         * @param kph between
         * @param defaultValue value to return if no such speed range
         * @return count number of counts for the speed, or the count of bin 0
         * if the speed is zero.
         */
        public int getCountForSpeed(double kph, int defaultValue) {
            // return the first bin if the speed is zero
            if (kph == 0) {
                return counts[0];
            }

            // return the value only if the speed data is near
            // a certain bin value boundary
            double bin = (kph - firstRegularBinKph()) / regularBinWidthKph();
            // Since bins are matched by rounding, bin 1 lines up with a speed equal to the first
            // regular bin start plus one width.
            int roundedBin = (int)Math.round(bin);

            if (roundedBin < 1 || roundedBin >= counts.length) {
                return defaultValue;

            } else if (Math.abs(roundedBin - bin) < 0.4) {
                return counts[roundedBin];

            } else {
                return defaultValue;
            }
        }
        
        /**
         * 
         * @param kph
         * @param numberOfCounts
         */
        public void addCounts(double kph, int numberOfCounts) {
            counts[getBin(kph)] += numberOfCounts;
        }

        private int getBin(double kph) {
            // Speeds below the first regular bin, including negative ones, are counted in bin 0,
            // and speeds above the top bin are put in the last bin.
            if (kph < firstRegularBinKph()) {
                return 0;
            }

            double bin = (kph - firstRegularBinKph()) / regularBinWidthKph();
            // Rounding can give bin 0 for speeds less than half a width above the first regular
            // bin start, so these are mixed in with the slow bin.
            int roundedBin = (int)Math.round(bin);

            if (roundedBin >= counts.length) {
                return counts.length - 1;
            }

            return roundedBin;
        }

        /**
         * Total number of counts in total
         * @return total cars
         */
        public int getTotalCounts() {
            int result = 0;
            for (int count : counts) {
                result += count;
            }

            return result;
        }

        /**
         * Get the sum of speeds, taking each bin at its mid point.
         * @return sum of speeds in kph
         */
        public double getSumOfSpeeds() {
            // Bin 0 is counted at half the first regular bin start, for example 5 kph when regular
            // bins start at 10.
            double result = counts[0] * firstRegularBinKph() / 2;

            for (int index=1; index<counts.length; index++) {
                result += counts[index] * (getSpeedBinStart(index) + regularBinWidthKph() / 2);
            }

            return result;
        }

        /**
         * Get the average speed, taking each bin at its mid point.
         * @return average speed in kph
         */
        public double getAverageSpeed() {
            int total = counts[0];

            double sum = counts[0] * firstRegularBinKph() / 2;

            for (int index = 1; index < counts.length; index++) {
                sum += counts[index] * (getSpeedBinStart(index) + regularBinWidthKph() / 2);
                total += counts[index];
            }

            if (total > 0) {
                return sum / total;
            } else {
                // no counts at all
                return 0;
            }
        }

        /**
         * Speed percentile; not implemented.
         * @return always 0
         */
        public double getPercentile(double perc) {
            return 0;
        }

        /**
         * The fraction of all counts that are in the selected bin.
         * @param bin
         * @return fraction of all counts in this bin, or 0 if there are no counts
         */
        public double getFraction(int bin) {
            int total = getTotalCounts();
            if (total == 0) {
                return 0;
            } else {
                return (double)counts[bin] / total;
            }
        }

         /**
          * What fraction of the population is in this bin or above it.
          * @param bin
          * @return fraction of all observations in this bin + bins above it
          */
        public double cumulativeFraction(int bin) {
            int total = getTotalCounts();
            if (total == 0) {
                return 0;
            }

            int above = 0;
            // A negative bin throws ArrayIndexOutOfBoundsException, and a bin past the end gives
            // 0.
            for (int index = bin; index < counts.length; index++) {
                above += counts[index];
            }

            return (double)above / total;
        }
    }


    /*
     * Combination routines to ease handling the collections
     * of passed in records
     */

    /**
     * compare primarily by time.
     * @param otherRec to compare to
     * @return as per token comparator
     */
    @Override
    public int compareTo(HourlyTallyRecord otherRec) {
        // Ordering, equality and hashing all rest on getTime, so two records for the same hour
        // compare and hash as equal whatever their counts.
        return (this.getTime() > otherRec.getTime())
                ? 1
                : (this.getTime() == otherRec.getTime()) ? 0 : -1;
    }

    /**
     * true if the time matches that of another record, a Long or a Date
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        // Equality with a Long or a Date is not symmetric: those types never report themselves
        // equal to a record.
        if (o instanceof HourlyTallyRecord) {
            return this.getTime() == ((HourlyTallyRecord) o).getTime();
            
        } else if (o instanceof Long) {
            return this.getTime() == ((Long) o).longValue();
            
        } else if (o instanceof Date) {
            return this.getTime() == ((Date) o).getTime();
            
        } else {
            return false;
        }
    }

    /**
     * hash of the time, consistent with equals
     * @return
     */
    @Override
    public int hashCode() {
        Long l = this.getTime();
        return l.hashCode();
    }
}
