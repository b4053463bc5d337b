/*
 * Turns the tally counts of a set of source lanes into computed hourly volumes for a station's
 * channels, using a list of balancing rule definitions. doCompute collects every rule's input
 * location IDs and builds the time filters that apply to them. It then streams the tallies through
 * a filter that drops excluded days and stores the rest in an in-memory balancing cache. The cache
 * is read back into receive, which runs every rule for each interval and appends tallies to the
 * shared rawData result. Afterwards, outputs fed by a filtered or dataless source are removed, and
 * the result can be written as a text file to dirForGC.
 */
package com.wellalin.traffic.balancing;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsVehicleTallies;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.MonitoringEventType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.operators.RemoveChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TrafficBalancingRule_ByHour extends TrafficBalancingRule
        implements TrafficBalancingInputReceiver {

    /**
     * Rule definitions applied in list order for every interval; each one supplies input location
     * IDs and one output location ID.
     */
    public final List<TrafficBalancingRuleDefinition> rules_by_locid = new ArrayList<TrafficBalancingRuleDefinition>();

    /**
     * Result built by doCompute and filled by compute; it is replaced on each run that has inputs,
     * so getRawTrafficDataResult returns only the last run's data, or null before the first.
     */
    private RawTrafficData rawData;

    /**
     * Station of the current run; compute reads its logging positions, so it must be set before
     * the cache is read back.
     */
    private TrafficMonitoringStation station;
    
    /**
     * Output directory for the text file; when null, no file is written and lastGCFile is never
     * set.
     */
    private File dirForGC;
    
    /**
     * Path of the last run's text file, named from the station's client ID and the start date; any
     * file already there is deleted at the start of a run and rewritten only if the run leaves
     * tallies.
     */
    public File lastGCFile;
    
    /**
     * Later additions to or removals from the passed list do not change rules_by_locid, which is a
     * separate list.
     */
    public TrafficBalancingRule_ByHour(File dirForGC,
            List<TrafficBalancingRuleDefinition> definitionsByLocID,
            WimnetServiceImpl svc) {
        super(svc);
        
        rules_by_locid.addAll(definitionsByLocID);
        this.dirForGC = dirForGC;
    }

    /**
     * Flattens the input IDs of every rule into one array in rule order; Integer IDs are taken as
     * is, String IDs are parsed (a non-numeric string throws NumberFormatException) and other
     * types are skipped. Duplicates are kept, so two rules both reading location 5 yield 5 twice.
     */
    private int[] getInputLocIDs() {
        List<Integer> allLocIDs = new ArrayList<Integer>();
        for (TrafficBalancingRuleDefinition rule : rules_by_locid) {
            ArrayList<Object> locids = new ArrayList<Object>();
            rule.getInputIDs(locids);

            for (Object locid : locids) {
                if(locid instanceof Integer) {
                    allLocIDs.add((Integer) locid);
                }
                else if (locid instanceof String) {
                    allLocIDs.add(Integer.parseInt(locid.toString()));
                }
            }
        }

        int[] result = new int[allLocIDs.size()];
        for (int i = 0; i < allLocIDs.size(); i++) {
            result[i] = allLocIDs.get(i);
        }

        return result;
    }

    /**
     * Maps each rule's output location ID to its parsed input IDs, with the same conversion as
     * getInputLocIDs; if two rules share an output ID, the later rule's sources replace the
     * earlier ones.
     */
    private HashMap<Integer, List<Integer>> getInputLocIDsByRule() {
        HashMap<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();
        for (int idx = 0; idx < rules_by_locid.size(); idx++) {
            TrafficBalancingRuleDefinition rule = rules_by_locid.get(idx);
            ArrayList<Object> locids = new ArrayList<Object>();

            List<Integer> sourceList = new ArrayList<Integer>();
            rule.getInputIDs(locids);

            for (Object o : locids) {
                if (o instanceof Integer) {
                    sourceList.add((Integer) o);
                } else if (o instanceof String) {
                    sourceList.add(Integer.parseInt(o.toString()));
                }
            }

            result.put(rule.getOutputLocID(), sourceList);
            
        }

        return result;
    }
    
    /**
     * Builds an empty hourly header: motorized volume as the tally field, one channel per station
     * logging position with its direction code and lane, the station labels, and a description
     * label on every channel marking it as computed.
     */
    private RawTrafficData initGCFile(TrafficMonitoringStation station) {
        RawTrafficData result = new RawTrafficData();
        
        WellalinPRNData.setHeader(result.header,
                TallyDurationEnum.hr, service.getConfiguration().getGCServiceID());
        
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        for(LoggingPosition lp : station.getLoggingPositions()) {
            result.header.S.addChannel(lp.getChannel(),
                    ChannelDirEnum.fromCode(lp.getDirection(true))
                    .getCode(), lp.getLaneAsInt());
        }
        WellalinPRNData.applyStationLabels(station, true, result.header.F.FU,
                result.header.S);
        
        for(LoggingPosition lp : station.getLoggingPositions()) {
            result.header.S.SL.addChannelLabel(lp.getChannel(),
                    StationLabelElementField.description,
                    "Computed using Traffic Server balancing");
        }
        
        return result;
    }

    /**
     * Runs the pipeline in a fixed order: header setup, time filter lookup, extraction into the
     * cache, read-back through receive, channel removal, then the file write.
     */
    @Override
    protected final void doCompute(TrafficMonitoringStation station, long dateFrom, long dateTo,
            TimeFilterGroup tfg, WimnetProgressMeter meter) throws Exception {
        int[] locids = getInputLocIDs();
        HashMap<Integer, List<Integer>> destLocIDToSource = getInputLocIDsByRule();
        
        // Returning here leaves station, rawData and any file untouched, so an earlier result
        // stays in place.
        if(locids.length == 0) {
            return;
        }
        
        File exportDir = new File(service.getConfiguration().getReportCacheDir(), "balancing");
        File cacheFile = new File(exportDir, service.uniqueId() + ".txt");
        exportDir.mkdirs();
        
        // Both fields must be set before readAll, because compute reads the station's logging
        // positions and appends to rawData.
        this.station = station;
        rawData = initGCFile(station);
        
        // The station range covers the requested dates even when no tallies fall inside them.
        rawData.header.S.SR.set(dateFrom, dateTo);
        
        if(dirForGC != null) {
            RawTrafficDataFilename outputFilename = RawTrafficDataFilename.create(station.getClientID(),
                    TimeUtils.newCalendar(dateFrom), 0L);
            
            lastGCFile = new File(dirForGC, outputFilename.toString());
            
            // Deleting first means a run that yields no tallies leaves no stale file under the
            // same name.
            lastGCFile.delete();
            dirForGC.mkdirs();
        }
        
        PsVehicleTallies.PsExportTallies psTallies = service.getPs().getPsVehicleTallies().getProducer(locids, meter);
                
        // A SECONDARY group expands each of its primary inputs. A STATION group gives one lookup
        // per distinct site of the input locations; for example, locations 11 and 12 on site 3
        // give one lookup for object ID "3". A LOCATION group gives one lookup per input location.
        // Any other level adds nothing, so no time filter drops a tally.
        List<TimeFilter> filters = new ArrayList<TimeFilter>();
        if(tfg.getLevel() == TimeFilterGroupLevel.SECONDARY) {
            for(String tfName : tfg.getPrimaryinputs()) {
                TimeFilterGroup secondaryMember = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroup(tfName);
                
                // A member group at any other level contributes no filters.
                if(secondaryMember.getLevel() == TimeFilterGroupLevel.STATION) {
                    Set<Integer> siteIDs = new HashSet<Integer>();
                    for(int loc_id : locids) {
                        int site_id = WimnetWebHelper.getWimnetService().getPs().
                                getPsSite().getLoggingPosition(loc_id).getSiteId();
                        siteIDs.add(site_id);
                    }
                    for (int siteID : siteIDs) {
                        TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
                        secondaryMember.getName(), Integer.toString(siteID), dateFrom, dateTo, secondaryMember.getLevel());
                        filters.add(tf);
                    }
                }
                else if(secondaryMember.getLevel() == TimeFilterGroupLevel.LOCATION) {
                    for (int loc_id : locids) {
                        TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
                        secondaryMember.getName(), Integer.toString(loc_id), dateFrom, dateTo, secondaryMember.getLevel());
                        filters.add(tf);
                    }
                }
            }
        }
        else if (tfg.getLevel() == TimeFilterGroupLevel.STATION) {
            Set<Integer> siteIDs = new HashSet<Integer>();
            for(int loc_id : locids) {
                int site_id = WimnetWebHelper.getWimnetService().getPs().
                        getPsSite().getLoggingPosition(loc_id).getSiteId();
                siteIDs.add(site_id);
            }
            for (int siteID : siteIDs) {
                TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
                tfg.getName(), Integer.toString(siteID), dateFrom, dateTo, tfg.getLevel());
                filters.add(tf);
            }
        }
        else if (tfg.getLevel() == TimeFilterGroupLevel.LOCATION) {
            for (int loc_id : locids) {
                TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
                tfg.getName(), Integer.toString(loc_id), dateFrom, dateTo,tfg.getLevel());
                filters.add(tf);
            }
        }

        // The filter holds all extraction state: the cache of accepted volumes, which locations
        // were rejected or saw data, and the count of negative values.
        final _ExportTalliesBalancingFilter filter = new _ExportTalliesBalancingFilter(locids, cacheFile, filters);
        
        try {
            // extract the tallies into the balancing cache, dropping intervals
            // excluded by the time filters
            psTallies.getTallies(dateFrom, dateTo, true, "numvehs", false, filter);
        } finally {
            // Closed in finally so the cache is closed even when getTallies throws; reading back
            // happens only after a successful close.
            filter.close();
        }
        
        // The FE text gives the number of negative input counts and the first one's time in ISO
        // 8601 with milliseconds; compute may replace it later when an output volume is negative.
        if (filter.hasNegativeValues()) {
            rawData.header.F.FE = "File contains " + filter.countNegativeValues() + " negative volumes. First at " + RawFmtUtils.ISO8601_MSECS_format(filter.firstNegativeValueTime());
        }
        
        // now read back in and process...
        filter.readAll(this);
        
        // Each rule using a filtered or missing source has its own output channel removed once.
        // Removals happen after readAll, so intervals were already computed with that channel
        // present.
        Set<Integer> removedDestLocIDs = new HashSet<Integer>();
        // For example, if output 20 reads sources 1 and 2, output 21 reads 2 and 3, and location 2
        // is missing, the channels of both 20 and 21 are removed; removedDestLocIDs blocks a
        // second removal when several sources of one rule are flagged.
        for(Integer filteredID : filter.getFilteredAndMissingLocIDs()) {
            for (Integer destLocID : destLocIDToSource.keySet()) {
                if(destLocIDToSource.get(destLocID).contains(filteredID) && removedDestLocIDs.add(destLocID)) {
                    // filtered out, so remove from results...
                    RemoveChannel removeChannel = new RemoveChannel(station.getLoggingPositions().getPositionById(destLocID).getChannel());
                    removeChannel.operate(rawData);
                }
            }
        }

        // Written only when dirForGC is set and tallies remain after removal; otherwise the file
        // deleted at the start stays absent.
        if(rawData.numberOfTallies() > 0 && dirForGC != null) {
            RawTrafficDataFileTXTEncoder.writeData(lastGCFile, rawData);
        }
        
        cacheFile.delete();
    }
    
    /**
     * Called once per interval read back from the cache. All rules write into the same outputs in
     * list order, then each logging position gets one tally timed at inputs.dateTime; a position
     * whose volume is NaN gets none.
     */
    private void compute(BalancingInputs inputs, BalancingOutputs outputs) throws Exception {
        for (TrafficBalancingRuleDefinition rule : rules_by_locid) {
            rule.compute(inputs, outputs);
        }

        int countNegativeVolumes = 0;
        for(LoggingPosition lp : station.getLoggingPositions()) {
            double vol = outputs.getVolume(lp.getId());
            if(Double.isNaN(vol)) { continue; }
            
            VehicleTallyRec tally = rawData.header.T.create(lp.getChannel(), 0, inputs.dateTime);
            
            if(vol >= 0) {
                TrafficMonitoringTallyFieldNamespace.motorized.set(vol, rawData.header.F.FU, tally);
            } else {
                // A negative volume is not stored as a count: a comment event on the channel
                // records it, and the tally is still added without a motorized value.
                MonitoringEventRec evt = rawData.header.newMonitoringEventRec(tally.getTime());
                ++countNegativeVolumes;
                
                evt.channelID = lp.getChannel();
                evt.setEventType(MonitoringEventType.comment);
                evt.text = "Negative traffic volume: " + vol;
                rawData.addMonitoringEvent(evt);
            }
            
            rawData.addTally(tally);
        }
        
        // The message counts only this interval's negatives and replaces any earlier FE text,
        // including the input message set in doCompute.
        if (countNegativeVolumes > 0) {
            rawData.header.F.FE = "File contains " + countNegativeVolumes + " negative volumes";    
        }
    }
    
    /**
     * Used by the cache during readAll. A fresh BalancingOutputs per interval keeps volumes from
     * carrying between hours, and exceptions from compute are caught here, so readAll is not
     * interrupted; tallies added before a failure stay in rawData.
     */
    @Override
    public final void receive(BalancingInputs inputs) {
        BalancingOutputs outputs = new BalancingOutputs();
        try
        {
            compute(inputs, outputs);
        }
        catch (Exception e)
        {
           //TODO: Log this....
        }
    }

    /**
     * Gives the tally count of the last result, or N/A before any run has built one.
     */
    @Override
    public String toString() {
        if (rawData != null)
            return rawData.numberOfTallies() + " tallies";
        else
            return "N/A";
    }

    /**
     * @return the results of the last computation
     */
    public RawTrafficData getRawTrafficDataResult() {
        return rawData;
    }

    /*
     * Local class to export parameters to cache for balancing
     */
    private static class _ExportTalliesBalancingFilter extends VehicleFilter {  
        /**
         * Locations rejected by a location-level time filter; the accepted tallies go into an
         * in-memory cache keyed by the input location IDs.
         */
        private final Set<Integer> filteredLocIDs;
        /**
         * Starts false for each input location and turns true once any of its tallies is cached;
         * entries still false at the end count as missing.
         */
        private final HashMap<Integer, Boolean> lanesHaveData;
        private int countNegativeValueTimes = 0;
        /**
         * Time of the first negative count; meaningful only when the count is above zero.
         */
        private long firstNegativeValueTime = 0;
        private String negativeFormula;
        private final BalancingCache cache;
        private final List<TimeFilter> timeFilters_volume;
        
        public _ExportTalliesBalancingFilter(int[] locids, File cacheFile, List<TimeFilter> timeFilters_volume) throws FileNotFoundException {
            this.filteredLocIDs = new HashSet<Integer>();
            this.cache = new BalancingCacheInMemory(locids);
            this.timeFilters_volume = timeFilters_volume;

            // A duplicated location ID just sets the same false entry again.
            lanesHaveData = new HashMap<Integer, Boolean>();
            for (int locid : locids) {
                lanesHaveData.put(locid, false);
            }
        }
        
        /**
         * Returns true when the tally is cached and false when a time filter drops it; filters are
         * checked in list order and the first that rejects decides.
         */
        @Override
        protected boolean doFilter(WimnetTally tally) throws Exception {
            // With a null filter list every tally is rejected, nothing is cached and every
            // location later counts as missing.
            if(timeFilters_volume == null) { return false; }
            
            for(TimeFilter tf : timeFilters_volume) {
                // check time filters
                if (tf != null) {
                    // A station-level filter for the tally's site that rejects the day drops the
                    // tally without recording its location. A location-level rejection also
                    // records the location, so its output channel is removed later.
                    if (tf.getLevel() == TimeFilterGroupLevel.STATION) {
                        // The filter's object ID is parsed as a site ID and compared with the site
                        // of the tally's location, so a filter for another site never drops the
                        // tally.
                        if (!tf.doFilter(tally.getDay())
                                && Integer.parseInt(tf.getObjectId()) == WimnetWebHelper.getWimnetService().getPs().
                                getPsSite().getLoggingPosition(tally.getLocId()).getSiteId()) {
                            return false;
                        }
                    }
                    else if (tf.getLevel() == TimeFilterGroupLevel.LOCATION) {
                        // A location filter only applies to tallies whose location equals its
                        // object ID.
                        if (Integer.parseInt(tf.getObjectId()) == tally.getLocId()) {   
                            if (!tf.doFilter(tally.getDay())) {
                                filteredLocIDs.add(tally.getLocId()); // for balancing, remember for output tallies           
                                return false; 
                            }
                        }
                    }
                }
            }
            
            // Negative counts are still cached unchanged; they are only counted, and the first
            // time is kept.
            final int vehCount = tally.getVehCount();
            
            if(vehCount < 0) {
                trackNegativeValues(tally.getTime());
            }
            
            // store into cache for processing
            
            cache.addVolume(tally.getTime(), tally.getLocId(), vehCount);
                        
            // Set only after caching, so a location rejected by station filters on every day stays
            // false and later counts as missing.
            lanesHaveData.put(tally.getLocId(), true);
            
            return true; // tally exported...
        }

        @Override
        public void doClose() throws Exception {
            cache.close();
        }
        
        public Set<Integer> getFilteredLocID() {
            return filteredLocIDs;
        }
        
        /**
         * Adds the locations without cached data into the filteredLocIDs set itself and returns
         * that same set, so getFilteredLocID also includes them afterwards. For example, inputs 1,
         * 2 and 3, with 2 rejected by a location filter and 3 without data, give {2, 3}.
         */
        public Set<Integer> getFilteredAndMissingLocIDs() {
            Set<Integer> result = getFilteredLocID();
            for(int locID : lanesHaveData.keySet()) {
                if(!lanesHaveData.get(locID).booleanValue()) { result.add(locID); }
            }
            return result;
        }
        
        public void readAll(TrafficBalancingInputReceiver receiver) throws Exception {
            cache.readAll(receiver);
        }
        
        /**
         * The first call stores the time; later calls only raise the count.
         */
        private void trackNegativeValues(long time) {
            if(countNegativeValueTimes == 0) { firstNegativeValueTime = time; }
            ++countNegativeValueTimes;
        }
        
        public boolean hasNegativeValues() {
            return countNegativeValues() > 0;
        }
        
        public int countNegativeValues() {
            return countNegativeValueTimes;
        }
        
        /**
         * Returns 0 when no negative value was seen.
         */
        public long firstNegativeValueTime() {
            return countNegativeValueTimes > 0? firstNegativeValueTime : 0;
        }
        
        public String getNegativeFormula() {
            return negativeFormula;
        }
    }
}
