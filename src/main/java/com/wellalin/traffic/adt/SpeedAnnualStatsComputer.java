/*
 * Computes speed statistics for traffic monitoring stations over one year and can also write them
 * to the database as PublishedAnnualRecords. compute takes the year lock and opens a publication
 * job when writing is requested. It then hands off to the ComputationType chosen from the
 * reference ID, which resolves the stations and runs either the short-term method (one whole-year
 * distribution) or the continuous method (twelve monthly distributions). Each method decodes raw
 * data into FullSpeedResults, copies the total and the two directional values into
 * SpeedStatToInsert_Values, and writes them onto the record through its own setPAR.
 * SpeedStatCalcsInputs and its SpeedStatIntermediateData carry state between these steps and are
 * changed along the way.
 */
package com.wellalin.traffic.adt;

import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.actions.pau.CreateVirtualStationByJoining;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import solvedex.formats.io.RawTrafficDataFileTXTAsyncDecoder;
import solvedex.formats.reports.FragmentComputationOptions;
import solvedex.formats.reports.algorithms.FullSpeedDistribution;
import solvedex.formats.reports.numeric.statsspeed_values_dirto;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataFilename;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class SpeedAnnualStatsComputer {

    /**
     * Parameters for one computation run. The intermediateData field is filled in as the run goes:
     * exec sets the station, and computeFullSpeedResults sets the file name and data. A new
     * instance is needed for each station, and createSub is the usual way to get one.
     */
    public static class SpeedStatCalcsInputs
    {
        /**
         * Read only by compute, where it decides whether an InsertSpeedToDB job is opened;
         * createSub does not copy it.
         */
        public boolean writetodb;
        public String refID;
        public ComputationType compType ;
        /**
         * Final and created here, so every instance, including each one made by createSub, gets
         * its own intermediate data and stations never share it.
         */
        final SpeedStatIntermediateData intermediateData = new SpeedStatIntermediateData();

        public int yearEnding;

        /**
         * Copies the year and both TF settings, then routes the new ID through setRefID so that
         * compType matches it. writetodb is not copied and monthJanEq0 goes back to -1, so a
         * sub-input starts out as a whole-year request.
         */
        public SpeedStatCalcsInputs createSub(String stationID)
        {
            SpeedStatCalcsInputs result = new SpeedStatCalcsInputs();
            result.yearEnding = this.yearEnding;
            
            result.setRefID(stationID);
            result.TF_ALLVOL = TF_ALLVOL;
            result.TF_ALLCLASS = TF_ALLCLASS;

            return result;
        }

        /**
         * Picks the computation type from the ID's form. An exact match of the enum names
         * ALLSURVEYS or CCS_EACHMONTH selects those types. An ID containing a pipe, such as
         * "101|102", selects CCS_LOCIDS. Anything else, including a single location ID with no
         * pipe, is treated as a station ID.
         */
        public void setRefID(String stationID) {
            if (stationID.equals(ComputationType.ALLSURVEYS.name())) {
                compType = ComputationType.ALLSURVEYS;
            } else if (stationID.equals(ComputationType.CCS_EACHMONTH.name())) {
                compType = ComputationType.CCS_EACHMONTH;
            } else if (stationID.indexOf('|') > -1) {
                compType = ComputationType.CCS_LOCIDS;
            } else {
                compType = ComputationType.STATION;
            }
            this.refID = stationID;
        }

        public String getID() {
            return refID;
        }

        /** NB zero-indexed (numbered from Jan=0, Dec=11), -1 for the whole year */
        public int monthJanEq0 = -1;

        public String TF_ALLCLASS;
        public String TF_ALLVOL;

        /**
         * Passes refID and the pipe separator to RawFmtUtils.splitInt. CCS_LOCIDS uses the result
         * and drops any value that is not positive.
         */
        public int[] getIDAsLocIDs()
        {
            return RawFmtUtils.splitInt(refID, '|');
        }


    }

    /**
     * Holds the annualstats_oneyear lock for inputs.yearEnding for the whole run, so runs for the
     * same year are serialized. Returns the count reported by the chosen ComputationType's exec.
     */
    public int compute(SpeedStatCalcsInputs inputs, WimnetServiceImpl svc, WimnetProgressMeter meter, SpeedDisplayFactory displayFactory) throws Exception {


        int numberInserted = 0;

        InsertSpeedToDB inserter = null;

        // The lock is taken before the try, so the finally block only unlocks a lock that was
        // actually acquired.
        svc.getLockManager().lock( LockableOperation.annualstats_oneyear, inputs.yearEnding, meter);
        try
        {
            if (inputs.writetodb)
            {
                // The publication job is keyed on the meter's user, so it has to be started under
                // the lock and before exec passes any records to it.
                inserter = new InsertSpeedToDB( meter.getUser() );
                inserter.init(svc);
            }

            numberInserted = inputs.compType.exec(svc, inputs, inserter, displayFactory, meter);
        }
        finally
        {
            // The nested finally makes sure the year lock is released even when closing the
            // publication job throws.
            try {
                if (inserter != null) inserter.close();
            }
            finally
            {
                svc.getLockManager().unlock( LockableOperation.annualstats_oneyear, inputs.yearEnding);
            }
        }
        return numberInserted;

    }

    /**
     * contains the computed speed values of one direction (or the total), ready to be set on a published record
     */
    static class SpeedStatToInsert_Values {

        private final SpeedStatToInsert parent;

        SpeedStatToInsert_Values(SpeedStatToInsert owner) {
            this.parent = owner;
        }

        /** -1=undefined/none ; 0=direction(manytimes) ; >0 = a single lane on the grid **/
        int locID = -1;

        /** NB zero-indexed: returns 0 to 11 */
        public int getMonthJanEq0() {
           return parent.monthJanEq0;
        }

        Number avg = null;
        // TODO: other stats go here...
        Number median = null, pct85 = null;

        /**
         * setPAR writes the speed-limit group of values only when this is above zero.
         */
        double speedLimitKph;
        /**
         * Index 0 holds the fraction over the limit itself. Indexes 1 to 5 hold the results for
         * arguments 5, 10, 15, 20 and 25, and setPAR publishes each one as a percentage under the
         * matching key.
         */
        final double[] overLimitFractionsKph = new double[6];
        final double[] overLimitFractionsMph = new double[6];

        /**
         * A null locID becomes 0. The callers pass -1 for the total, which keeps it as a station
         * summary value, and pass a logging position ID for each direction.
         */
        private void set(FullSpeedDistribution computed, Integer locID) {
            this.locID = locID != null ? locID : 0;
            avg = computed.getMean();
            median = computed.getMedian();
            pct85 = computed.getPercentile(0.85);

            overLimitFractionsKph[0] = computed.overLimitsKph.getFractionOverLimit();
            overLimitFractionsMph[0] = computed.overLimitsMph.getFractionOverLimit();
            // With ph from 1 to 5, the argument ph * 5 runs 5, 10, 15, 20, 25. For ph = 2, slot 2
            // stores the result of getFractionOverLimitKph(10), and the same for Mph.
            for (int ph = 1; ph <= 5; ph++) {
                overLimitFractionsKph[ph] = computed.getFractionOverLimitKph(ph * 5);
                overLimitFractionsMph[ph] = computed.getFractionOverLimitMph(ph * 5);
            }

             speedLimitKph = computed.speedLimitKph;
        }
    }

    static final class SpeedStatToInsert {

        /** NB zero-indexed (numbered from Jan=0, Dec=11) */
        public int monthJanEq0;

        public final SpeedStatToInsert_Values total = new SpeedStatToInsert_Values(this);
        public final SpeedStatToInsert_Values N_or_E = new SpeedStatToInsert_Values(this);
        public final SpeedStatToInsert_Values S_or_W = new SpeedStatToInsert_Values(this);

    }

    /**
     * Shared steps for both ways of computing. computeFullSpeedResults builds the distribution,
     * the concrete setPAR decides where each value goes on the record, and the protected setPAR
     * maps the computed statistics to property names.
     */
    abstract static class MethodOfComputingSpeed {

        final WimnetServiceImpl svc;

        MethodOfComputingSpeed(WimnetServiceImpl svc) {
            this.svc = svc;
        }

        /**
         * Expects inputs.intermediateData.station to be set already. It names the raw data file,
         * fetches the data into a temporary file, and streams that file through a decoder into a
         * FullSpeedResults receiver. It returns null if the computer gives no receiver.
         */
        statsspeed_values_dirto.FullSpeedResults computeFullSpeedResults(
                SpeedStatCalcsInputs inputs,
                WimnetProgressMeter meter
        ) throws Exception {

            // A negative month means the whole year, so the file name is built from January of
            // yearEnding. Otherwise it is built from month monthJanEq0 of that year, for example 3
            // for April.
            if (inputs.monthJanEq0 < 0) {
                inputs.intermediateData.fileName = RawTrafficDataFilename.create(inputs.getID(),
                        RawFmtUtils.newGregorianCalendar(inputs.yearEnding, 0, 1, 0), 0);
            } else {
                inputs.intermediateData.fileName = RawTrafficDataFilename.create(inputs.getID(),
                        RawFmtUtils.newGregorianCalendar(inputs.yearEnding, inputs.monthJanEq0, 1, 0), 0);
            }

            // Passes the month along as well, so the data fetched covers the same period as the
            // file name built above.
            inputs.intermediateData.data = _PublishAnnualStatisticsDirectlyToDB._CalcStationsWithDataAndPublish
                    .getGCRawDataPVR_DontLoad(svc, inputs.intermediateData.station, inputs.yearEnding, inputs.monthJanEq0, 
                            inputs.TF_ALLVOL, inputs.TF_ALLCLASS, false, meter);

            statsspeed_values_dirto.FullSpeedResults results = null;

            try
            {
                statsspeed_values_dirto computer = new statsspeed_values_dirto();
                FragmentComputationOptions computationOptions = computer.createComputationOptions();
                results = (statsspeed_values_dirto.FullSpeedResults)computer.newReceiver(inputs.intermediateData.fileName, computationOptions);
                if (results != null)
                    new RawTrafficDataFileTXTAsyncDecoder(results).load(inputs.intermediateData.data.tempFile);
                return results;
            }
            finally
            {
                // Deletes the temporary data file once the try has been entered, whether decoding
                // succeeds, fails or is skipped because results is null.
                inputs.intermediateData.data.tempFile.delete();
            }
        }

        /**
         * uses the results of a speed calculation to set the values on the PublishedAnnualRecord
         *
         * @param stat   the result of the speed calculation
         * @param target the record on which to set the values
         * @throws Exception
         */
        protected void setPAR(
                SpeedStatToInsert_Values stat,
                AnnualPublicationAccuracy accuracy,
                PublishedAnnualRecord target
        ) throws Exception {

            {
                // Statistics that are null are skipped, so they are not written to the record.
                if (stat.avg != null) {
                    setPAR(stat.locID, stat.getMonthJanEq0(), target, "spdavg", stat.avg.doubleValue(), accuracy);
                }
                if (stat.median != null) {
                    setPAR(stat.locID, stat.getMonthJanEq0(), target, "spdmedian", stat.median.doubleValue(), accuracy);
                }
                if (stat.pct85 != null) {
                    setPAR(stat.locID, stat.getMonthJanEq0(), target, PublishedValueKeys.PUB_SPEEDPCTL(85), stat.pct85.doubleValue(), accuracy);
                }

                if (stat.speedLimitKph > 0d) {
                     setPAR(stat.locID, stat.getMonthJanEq0(), target, "spdlim", stat.speedLimitKph, accuracy);
                     // Fractions are stored as percentages. For example, 0.123 of observations
                     // over the limit is published as 12.3 under "spdpctlim".
                     setPAR(stat.locID, stat.getMonthJanEq0(), target, "spdpctlim", stat.overLimitFractionsKph[0]*100d, accuracy);

                     for (int i=1 ; i<=5 ; i++)
                     {
                         setPAR(stat.locID, stat.getMonthJanEq0(), target, PublishedValueKeys.PUB_ABOVESPEEDPCTKPH(i*5), stat.overLimitFractionsKph[i]*100d, accuracy);
                         setPAR(stat.locID, stat.getMonthJanEq0(), target, PublishedValueKeys.PUB_ABOVESPEEDPCTMPH(i*5), stat.overLimitFractionsMph[i]*100d, accuracy);
                     }
                 }

                // TODO: Load all other stats as well...
            }
        }

        /**
         * Sets one value on the record, as a station summary value (when locID is negative)
         * or as a value of the given lane (otherwise)
         *
         * @param locID the locid, or -1 for the station summary
         * @param target the record on which to insert the values
         * @param property the standard property name
         * @param valueAll the value to insert
         */
        protected abstract void setPAR(int locID, int monthJanEq0, PublishedAnnualRecord target, String property, double valueAll, AnnualPublicationAccuracy accuracy);
    }

    /** This is used for retrieving stations that are short-term */
    static class SpeedShortTermMethod extends MethodOfComputingSpeed {

        SpeedShortTermMethod(WimnetServiceImpl svc) {
            super(svc);
        }

        /** {@inheritDoc} */
        @Override
        protected void setPAR(int locID, int monthJanEq0, PublishedAnnualRecord target, String property, double valueAll, AnnualPublicationAccuracy accuracy) {
            // A negative locID, which is the -1 used for totals, goes to the station summary. Any
            // other value, including the 0 that set() uses for a null locID, goes to a lane
            // record. Month is not used here.
            if (locID < 0) {
                target.addStationSummaryRecord(property, valueAll, accuracy.getIndex());
            } else {
                target.addLaneRecord(locID, property, valueAll, accuracy.getIndex());
            }
        }

        @Override
        public String toString() {
            return "Short Term Speed Method";
        }

        /**
         * Computes one whole-year distribution using the month already in inputs, which is -1 for
         * sub-inputs. Returns null if there are no results or no observations in either direction.
         * Otherwise the total and each direction that has a logging position are set with Good
         * accuracy.
         */
        public PublishedAnnualRecord getPAR(SpeedStatCalcsInputs inputs, WimnetProgressMeter meter) throws Exception {

            statsspeed_values_dirto.FullSpeedResults computed = computeFullSpeedResults(inputs, meter);
            if (computed == null)
                return null;
            if (computed.distribution.NSEW.numberOfObservations() == 0)
                return null;


            PublishedAnnualRecord result = new PublishedAnnualRecord(inputs.getID(), inputs.yearEnding);
            result.setSite( inputs.intermediateData.station );

            SpeedStatToInsert speedStat = new SpeedStatToInsert();

            speedStat.total.set(computed.distribution.NSEW, -1);

            setPAR(speedStat.total, AnnualPublicationAccuracy.Good, result);

            // Each direction is written against the first logging position in that direction. A
            // station with no position on one side gets no lane values for that side.
            Integer locNE = inputs.intermediateData.getLocID(true);
            if (locNE != null) {
                speedStat.N_or_E.set(computed.distribution.N_E, locNE);
                setPAR(speedStat.N_or_E, AnnualPublicationAccuracy.Good, result);
            }

            Integer locSW = inputs.intermediateData.getLocID(false);
            if (locSW != null) {
                speedStat.S_or_W.set(computed.distribution.S_W, locSW);
                setPAR(speedStat.S_or_W, AnnualPublicationAccuracy.Good, result);
            }

            return result;
        }
    }

    /** This is used for retrieving stations which are continuous */
    static class SpeedContinuousMethod extends MethodOfComputingSpeed {

        SpeedContinuousMethod(WimnetServiceImpl svc) {
            super(svc);
        }

        /** {@inheritDoc} */
        @Override
        protected void setPAR(int locID, int monthJanEq0, PublishedAnnualRecord target, String property, double valueAll, AnnualPublicationAccuracy accuracy) {
            // Writes the value into the month slot given by monthJanEq0. The accuracy argument is
            // not used by this method.
            if (locID < 0) {
                target.setSummaryMonth(property, monthJanEq0, valueAll);
            } else {
                target.setLaneMonth(locID, property, monthJanEq0, valueAll);
            }
        }

        @Override
        public String toString() {
            return "Continuous Speed Method";
        }

        /**
         * Runs computeFullSpeedResults once for each month from 0 to 11. This leaves
         * inputs.monthJanEq0 set to 11 afterwards. It returns null only if no month produced
         * results.
         */
        public PublishedAnnualRecord getPAR(SpeedStatCalcsInputs inputs,
                WimnetProgressMeter.MeterCounter counter) throws Exception {

            PublishedAnnualRecord result = new PublishedAnnualRecord(inputs.getID(), inputs.yearEnding);
            result.setSite( inputs.intermediateData.station );

            int resultsForStation = 0;
            for (int m = 0; m < 12; m++) {
                inputs.monthJanEq0 = m;
                statsspeed_values_dirto.FullSpeedResults computed = null;
                // Each month gets its own progress meter for the counter's user, and it is marked
                // completed in the finally block even if the computation throws.
                WimnetProgressMeter me = svc.newProgressMeter(this, counter.getMeter().getUser());
                try {
                    computed = computeFullSpeedResults(inputs, me);
                } finally {
                    me.completed();
                }

                if (computed != null) {
                    SpeedStatToInsert speedStat = new SpeedStatToInsert();
                    speedStat.monthJanEq0 = m;

                    speedStat.total.set(computed.distribution.NSEW, -1);
                    setPAR(speedStat.total, AnnualPublicationAccuracy.Good, result);

                    Integer locNE = inputs.intermediateData.getLocID(true);
                    if (locNE != null) {
                        speedStat.N_or_E.set(computed.distribution.N_E, locNE);
                        setPAR(speedStat.N_or_E, AnnualPublicationAccuracy.Good, result);
                    }

                    Integer locSW = inputs.intermediateData.getLocID(false);
                    if (locSW != null) {
                        speedStat.S_or_W.set(computed.distribution.S_W, locSW);
                        setPAR(speedStat.S_or_W, AnnualPublicationAccuracy.Good, result);
                    }
                    resultsForStation++;
                }
                // The counter advances once per month whether or not the month had data, which
                // keeps the CCS_EACHMONTH progress target of stations times 12 in step.
                counter.add();
            }

            return resultsForStation > 0 ? result : null;

        }
    }

    /** This will receive the speed data and will insert it in the database */
    public static class InsertSpeedToDB implements Consumer<PublishedAnnualRecord>, AutoCloseable {
        final User user;
        final String jobKey;
        public PsPublications.PsPublicationsConsumer job;

        public InsertSpeedToDB(User u) {
            this.user = u;
            // The job key is built from the user name, so jobs started by the same user share a
            // key, for example "pau_" followed by that name.
            this.jobKey = "pau_"+user.getName();
        }

        public void init(WimnetServiceImpl svc)  throws Exception
        {
            job = svc.getPs().getPsPublications().startJob(user, jobKey, PublicationJob.PubJobOperationType.annualspeed.getId(), null, InsertTreatmentOfExisting.overwrite);
        }

        /** {@inheritDoc} */
        @Override
        public void accept(PublishedAnnualRecord rec) {

            try {
                // Consumer.accept cannot throw checked exceptions, so any insert failure is
                // rethrown wrapped in a RuntimeException.
                job.insert(rec);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void close() throws Exception {
            if (job != null) job.close();

        }
    }

    /**
     * Each constant runs one kind of job and returns a count of results. The description and
     * method text are combined for display by getDescription.
     */
    public enum ComputationType implements NameDescriptionInterface {
        STATION("This will compute a single station", "Enter a valid station ID") {
            @Override
            public int exec(WimnetServiceImpl svc, SpeedStatCalcsInputs allinputs, Consumer<PublishedAnnualRecord> inserter, SpeedDisplayFactory displayFactory, WimnetProgressMeter meter) throws Exception {
                SpeedResultDisplay out = null;
                PublishedAnnualRecord rec = null;
                try {
                    allinputs.intermediateData.station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, allinputs.getID(), true);

                    if (allinputs.intermediateData.station.isShortTermMonitoring()) {
                        out = displayFactory.createShortTerm();
                        SpeedShortTermMethod getOneStation = new SpeedShortTermMethod(svc);
                        rec = getOneStation.getPAR(allinputs, meter);

                    } else if (allinputs.intermediateData.station.isContinuousMonitoring()) {
                        out = displayFactory.createContinuous();
                        SpeedContinuousMethod getOneStation = new SpeedContinuousMethod(svc);
                        rec = getOneStation.getPAR(allinputs, meter.createCounter(3));

                    }

                    if (rec != null) {
                        out.accept(rec, allinputs.intermediateData);
                        if (inserter != null)
                            inserter.accept(rec);
                        return 1;
                    }
                    return 0;

                } finally {
                    // The display exists only if the station had one of the two monitoring types,
                    // so it is closed only when it was created.
                    if (out != null)
                        out.close();
                }
            }
        },
        /**
         * Every survey in the year is treated as short-term. A station with several surveys is
         * computed and passed on once for each survey.
         */
        ALLSURVEYS("This will compute all surveys in the selected year", "Enter the literal value 'ALLSURVEYS'") {
            @Override
            public int exec(WimnetServiceImpl svc, SpeedStatCalcsInputs allinputs, Consumer<PublishedAnnualRecord> inserter, SpeedDisplayFactory displayFactory, WimnetProgressMeter meter) throws Exception {
                SpeedResultDisplay out = displayFactory.createShortTerm();
                try {
                    int result = 0;
                    SpeedShortTermMethod getOneStation = new SpeedShortTermMethod(svc);
                    TrafficSurveyList surveys = new TrafficSurveyList();
                    // The search key is given the year as an Integer object.
                    svc.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_YEAR, Integer.valueOf(allinputs.yearEnding), surveys);
                    for (TrafficSurvey ts : surveys)
                    {
                        SpeedStatCalcsInputs subinputs = allinputs.createSub( ts.getStationId() );
                        subinputs.intermediateData.station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, subinputs.getID(), true);

                        PublishedAnnualRecord par = getOneStation.getPAR(subinputs, meter);
                        if (par != null) {
                            out.accept(par, subinputs.intermediateData);
                            if (inserter != null)
                                inserter.accept(par);

                            result++;
                        }
                    }

                    return result;

                } finally {
                    out.close();
                }
            }
        },
        /**
         * Uses the configured permanent station group. It returns 0 if no group is configured or
         * the group has no stations, and otherwise returns 12 for each station that produced a
         * record.
         */
        CCS_EACHMONTH("This will compute all stations in the registered CCS group, for each month in the selected year", "Enter the literal value 'CCS_EACHMONTH'") {
            @Override
            public int exec(WimnetServiceImpl svc, SpeedStatCalcsInputs allinputs, Consumer<PublishedAnnualRecord> inserter, SpeedDisplayFactory displayFactory, WimnetProgressMeter meter) throws Exception {
                SpeedResultDisplay out = displayFactory.createContinuous();
                try {

                    String stationGroupName = svc.getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
                    if (stationGroupName == null)
                        return 0;

                    List<Object> stationIDs = svc.getPs().getPsSite().getStationKeys(PsSiteSingleStationSearchKey.BY_STATIONID, stationGroupName);
                    if (stationIDs.size() == 0) {
                        return 0;
                    }

                    // one progress step per station and month
                    meter.setProgressTarget(stationIDs.size() * 12);

                    // One counter is shared across all stations, and each station's getPAR
                    // advances it twelve times. With 4 stations the target is 48, and the counter
                    // reaches it after 4 × 12 adds.
                    WimnetProgressMeter.MeterCounter counter = meter.createCounter(3);
                    SpeedContinuousMethod getOneStation = new SpeedContinuousMethod(svc);

                    int numberOfResults = 0;
                    for (Object stationID : stationIDs) {
                        SpeedStatCalcsInputs subinputs = allinputs.createSub( stationID.toString() );
                        subinputs.intermediateData.station = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, subinputs.getID(), true);

                        PublishedAnnualRecord par = null;
                        try {
                            par = getOneStation.getPAR(subinputs, counter);
                        } catch (OutOfMemoryError oome) {
                            System.gc();
                            out.handleError(stationID.toString(), oome);
                        }

                        if (par != null) {
                            out.accept(par, subinputs.intermediateData);
                            if (inserter != null)
                                inserter.accept(par);

                            // Counts 12 even when some months had no data. For example, 3 stations
                            // with any data gives 36.
                            numberOfResults += 12;
                        }
                    }

                    return numberOfResults;

                } finally {
                    out.close();
                }

            }
        },
        /**
         * Builds a virtual station for the given locations, or reuses one, and then runs it as a
         * single station.
         */
        CCS_LOCIDS("This will construct a virtual station from a set of locids, then compute for each month in the selected year", "Enter one or more location IDs related to continuous stations, separating each by a pipe symbol '|'") {
            @Override
            public int exec(WimnetServiceImpl svc, SpeedStatCalcsInputs allinputs, Consumer<PublishedAnnualRecord> inserter, SpeedDisplayFactory displayFactory, WimnetProgressMeter meter) throws Exception {
                // Only positive location IDs are kept. If none are positive, the virtual station
                // ID is just "spd".
                ArrayList<Integer> locations = new ArrayList<Integer>();
                for (int locid : allinputs.getIDAsLocIDs()) {
                    if (locid > 0) {
                         locations.add(Integer.valueOf( locid ));
                    }
                }

                String newStationID = getOrCreateVirtualStation(svc, meter.getUser(), locations);

                SpeedStatCalcsInputs newinputs = allinputs.createSub( newStationID );
                // The type is set explicitly so that the single-station path runs for the virtual
                // station.
                newinputs.compType = ComputationType.STATION;

                return STATION.exec(svc, newinputs, inserter, displayFactory, meter);
            }

            // Sorting makes the same set of locations, given in any order, map to the same ID. For
            // example, "30|10|20" becomes "spd-10-20-30". The sort changes the caller's list in
            // place.
            private String getOrCreateVirtualStation(WimnetServiceImpl svc, User user, List<Integer> locIDs) throws Exception {
                Collections.sort(locIDs);

                int[] locIds = new int[locIDs.size()];

                StringBuilder virtualStationID = new StringBuilder("spd");
                for (int i = 0 ; i<locIds.length ; i++) {
                    virtualStationID.append('-');
                    virtualStationID.append(locIDs.get(i));
                    locIds[i] = locIDs.get(i);
                }

                TrafficMonitoringStation existingStation = null;
                try {
                    // Any failure here is taken to mean the station does not exist, and the code
                    // goes on to create it.
                    existingStation = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, virtualStationID.toString(), true);
                } catch (Exception e) {
                    // station is probably missing....
                }

                if (existingStation != null) {
                    // When the station already exists, its client ID is returned instead of the ID
                    // that was built.
                    return existingStation.getClientID();
                } else {
                    // doesn't exist, so we need to create it...
                    SiteGroup grpSpeedReports = null;

                    final String groupDesc = "Speed Reports";
                    try {
                        // A failed lookup leaves grpSpeedReports null, which leads to an attempt
                        // to create the group below.
                        grpSpeedReports = svc.getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);

                    } catch (Exception e) {
                        // does not exist - carry on
                    }

                    try {
                        if (grpSpeedReports == null) {
                            // note: create group with no polygon
                            svc.getNewStationGroup().doProcessNoPolygon(null, groupDesc, StationGroupCategory.reprt, 0, true, user, null);
                        }
                    } catch (Exception e) {
                        // if for some reason, exists, we'll get an exception - we'll still carry on.
                    }

                    // and next we create the virtual station by joining the locations...
                    CreateVirtualStationByJoining pauCommandDelegate = new CreateVirtualStationByJoining();
                    // Joins the sorted locations under the built ID, in the same "Speed Reports"
                    // group that was looked up or created above.
                    pauCommandDelegate.createAsLocIds(user, virtualStationID.toString(), "Speed Reports", locIds);
                    return virtualStationID.toString();
                }

            }
        };

        private final String description;
        private final String method;

        ComputationType(String desc, String method) {
            this.description = desc;
            this.method = method;
        }

        /** {@inheritDoc} */
        @Override
        public String getId() {
            // Returns the enum name, which is the literal that setRefID recognizes for ALLSURVEYS
            // and CCS_EACHMONTH.
            return name();
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            // Puts the input hint first, for example "Enter the literal value 'ALLSURVEYS': This
            // will compute all surveys in the selected year".
            return this.method + ": " + this.description;
        }

        public abstract int exec(WimnetServiceImpl svc, SpeedStatCalcsInputs allinputs, Consumer<PublishedAnnualRecord> inserter, SpeedDisplayFactory displayFactory, WimnetProgressMeter meter) throws Exception;
    }

    /**
     * State for one station's computation. exec sets station before a method runs, and
     * computeFullSpeedResults then sets fileName and data. Displays also receive this object along
     * with each record.
     */
    public static class SpeedStatIntermediateData {
        TrafficMonitoringStation station;
        _PublishAnnualStatisticsDirectlyToDB.RawTrafficDataPlusTFsAndRules data;
        RawTrafficDataFilename fileName;

        /**
         * Returns the ID of the first logging position in the given direction (true for N/E, false
         * for S/W), or null if there are none.
         */
        public Integer getLocID(boolean NS_or_EW) {
            LoggingPositionList lps = station.getLoggingPositions().getPositionByPositive(NS_or_EW);
            return lps.size() > 0 ? Integer.valueOf(lps.getPosition(0).getId()) : null;
        }
    }

    /**
     * Receives each finished record with its intermediate data. It must be closed when the run
     * ends, and handleError receives per-station failures such as running out of memory.
     */
    public interface SpeedResultDisplay extends BiConsumer<PublishedAnnualRecord, SpeedStatIntermediateData>, AutoCloseable {

        public void handleError(String stationID, Throwable error);

    }

    /**
     * Supplies a display for each kind of method: the short-term one for ALLSURVEYS and short-term
     * stations, and the continuous one for CCS_EACHMONTH and continuous stations.
     */
    public interface SpeedDisplayFactory {
        public SpeedResultDisplay createShortTerm();

        public SpeedResultDisplay createContinuous();
    }

}
