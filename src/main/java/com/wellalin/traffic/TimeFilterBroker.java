/*
 * Resolves time filters in two ways. A broker instance looks up one named filter for a location,
 * station or secondary hierarchy in setFromContext and keeps it for hasTimefilter and
 * getTimefilter. The static factories instead build a TimeFilteringImpl for one station, filling
 * its per-location map, volume filter and all-locations filter from the persistence layer, and
 * return it as a TimeFiltering whose test accepts or rejects an epoch for a location. Which fields
 * a factory fills decides the path test takes, because a non-null per-location entry overrides
 * everything else for that location.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.HashMap;
import java.util.Map;

public class TimeFilterBroker {
    
    private TimeFilter timefilter = null;
    private final WimnetServiceImpl service;
    public final TimeFilterGroupLevel level;
    
    public TimeFilterBroker(WimnetServiceImpl wimnetService, TimeFilterGroupLevel level) {
        this.service = wimnetService;
        this.level = level;
    }
    
    /**
     * An exception from the lookup is swallowed, which leaves timefilter as it was before the call
     * (null on a new broker).
     */
    public void setFromContext(LocationContext ctx) {
        try {
            if (level == TimeFilterGroupLevel.LOCATION) {
                timefilter = service.getPs().getPsTimeFilters().getByNameAndObjectId(ctx.getTimeFilter(), Integer.toString(ctx.getLocId()), level);
            } else if (level == TimeFilterGroupLevel.STATION) {
                timefilter = service.getPs().getPsTimeFilters().getByNameAndObjectId(ctx.getTimeFilter(), Integer.toString(ctx.getSite().getId()), level);
            } else if (level == TimeFilterGroupLevel.SECONDARY) {
                timefilter = service.getPs().getPsTimeFilters().getHierarchyForLocation(ctx.getTimeFilter(), ctx.getLocId());
            }            
        } catch (Exception ignore) { }

        // This return comes after the lookup, so a filter that was found is kept even when no time
        // filter is selected, but no fallback is built.
        if (!ctx.hasSelectedTimeFilter()) {
            return;
        }

        // When nothing was found, LOCATION and STATION build an empty filter carrying the
        // context's filter name, while SECONDARY gets no fallback and stays null. The LOCATION
        // fallback uses the stream ID as its object ID, whereas the lookup above used the location
        // ID.
        if (timefilter == null) {
            if (level == TimeFilterGroupLevel.LOCATION) {
                timefilter = new TimeFilter(ctx.getTimeFilter(), TimeFilterGroupLevel.LOCATION);
                timefilter.setObjectId(ctx.getStreamId());
            } else if (level == TimeFilterGroupLevel.STATION) {
                timefilter = new TimeFilter(ctx.getTimeFilter(), TimeFilterGroupLevel.STATION);
                timefilter.setObjectId(ctx.getSite().getId());
            }
        }
    }
    
    public boolean hasTimefilter() {
        return timefilter != null;
    }
    
    public TimeFilter getTimefilter() {
        return timefilter;
    }

    /* ============================================ */
    
    /**
     * Simple partial implementation of date filtering that can be used in the stream / vehicle processing.
     */
    public interface TimeFiltering {
        boolean test(int loc_id, long epoch);
    }
    
    /**
     * allLocations, when set, takes precedence over volTF in station testing. A non-null lane entry
     * switches test to lane-only mode for that location.
     */
    static class TimeFilteringImpl implements TimeFiltering {
        /**
         * Set only by createForPsGCExport_old, and by createForPsGCExport2 when no secondary group
         * is given.
         */
        private TimeFilter volTF;
        /**
         * Keyed by logging position; an entry can hold a null value, which test treats the same as
         * a missing entry.
         */
        private final Map<Integer, TimeFilter> wimTF;
        /**
         * When non-null, testStation returns its answer alone.
         */
        private TimeFilter allLocations = null;
        
        public TimeFilteringImpl() {
            wimTF = new HashMap();
        }
        
        /**
         * Uses the lane filter when one is set for the location, otherwise the station level filters.
         */
        @Override
        public boolean test(int locID, long epoch) {
            // Only a locID with a non-null entry goes to testLane. testLane does not handle a
            // missing entry.
            if (wimTF.get(locID) != null) {
                return testLane(locID, epoch);
            }
            return testStation(locID, epoch);
        }
        
        /**
         * Reached only for locations without a non-null lane entry; allLocations decides alone
         * when it is set, otherwise the epoch must pass volTF if present, and with neither set
         * every epoch passes.
         */
        private boolean testStation(int locID, long epoch) {
            
            if (allLocations != null) {
                return allLocations.doFilter(epoch);
            }
            
            if (volTF != null) {
                if (!volTF.doFilter(epoch)) return false;
            }
            
            // test for lane timefilter as well
            TimeFilter wimLaneTF = wimTF.get(locID);
            if (wimLaneTF != null) {
                if (wimLaneTF.doFilter(epoch) == false) {
                    return false;
                }
            }
            
            return true;
        }
        
        private boolean testLane(int locID, long epoch) {
            return wimTF.get(locID).doFilter(epoch);
        }
        
        /**
         * true if any tally in the file fails the volume time filter.
         * @param dailyFile
         * @return
         * @throws Exception 
         */
        boolean hasVolumeTimeFilterSet(RawTrafficData dailyFile) throws Exception {
            // Returns false at once when there is no volTF; otherwise it scans the tallies in
            // order and stops at the first one whose time volTF rejects.
            if (volTF == null) return false;
            
            for(VehicleTallyRec rec : dailyFile.tallies()) { 
                if (volTF.doFilter(rec.getTime()) == false) {
                    return true;
                }
            }
            return false;
        }
        
    }
    
    /**
     * old method: should now use createForPsGCExport2
     */
    public static TimeFiltering createForPsGCExport_old(WimnetServiceImpl service, TrafficMonitoringStation station, TimeFilter volume, TimeFilterGroup wimFilter) throws Exception {
        
        // Builds the same filter as the non-secondary branch of createForPsGCExport2; only
        // location filters with a size above zero are stored.
        TimeFilteringImpl filter = new TimeFilteringImpl();
        filter.volTF = volume;
        
        if (wimFilter != null) {
            for(int locID : station.getLoggingPositions().toArray() ) {
                TimeFilter locTF = service.getPs().getPsTimeFilters().getByNameAndObjectId(wimFilter.getName(), Integer.toString(locID), TimeFilterGroupLevel.LOCATION);
                if (locTF != null && locTF.size() > 0) {
                    filter.wimTF.put(locID, locTF);
                }
            }
        }
        return filter;
    }
    
    /**
     * implemented so that if the secondary timefilter is set, this OVERRIDES the values from the server options based volume and wim filters.
     */
    public static TimeFiltering createForPsGCExport2(WimnetServiceImpl service, TrafficMonitoringStation station, TimeFilter volume, TimeFilterGroup wimFilter, TimeFilterGroup gcex_secondary) throws Exception {
        
        TimeFilteringImpl filter = new TimeFilteringImpl();
        
        // With a secondary group, volume and wimFilter are ignored: every logging position gets
        // its hierarchy in wimTF, and allLocations accumulates them all. Because a non-null wimTF
        // entry wins in test, allLocations decides only for IDs whose hierarchy is null or that
        // are not logging positions of this station.
        if (gcex_secondary != null) {

            for (int loc_id : station.getLoggingPositions().toArray()) {
                
                // Stores the hierarchy unconditionally, even null or empty, so test takes the lane
                // path here whenever the stored hierarchy is non-null.
                filter.wimTF.put(loc_id, service.getPs().getPsTimeFilters().getHierarchyForLocation(gcex_secondary.getName(), loc_id) );
                
                // The first non-null hierarchy becomes allLocations, and each later one is merged
                // into it.
                if (filter.allLocations == null) {
                    filter.allLocations = service.getPs().getPsTimeFilters().getHierarchyForLocation(gcex_secondary.getName(), loc_id);
                } else {
                    filter.allLocations.merge(service.getPs().getPsTimeFilters().getHierarchyForLocation(gcex_secondary.getName(), loc_id), false);
                }
            }
            
        } else {
        
            filter.volTF = volume;

            if (wimFilter != null) {
                for(int locID : station.getLoggingPositions().toArray() ) {
                    TimeFilter locTF = service.getPs().getPsTimeFilters().getByNameAndObjectId(wimFilter.getName(), Integer.toString(locID), TimeFilterGroupLevel.LOCATION);
                    if (locTF != null && locTF.size() > 0) {
                        filter.wimTF.put(locID, locTF);
                    }
                }
            }
        }
        return filter;
    }

    public static TimeFiltering createForPsGCExport(WimnetServiceImpl service, TrafficMonitoringStation station, TimeFilterGroup tfg) throws Exception {
        TimeFilteringImpl filter = new TimeFilteringImpl();
        
        if (tfg != null) {
            // There is no default branch, so any other level, like a null tfg, leaves the filter
            // empty, and test then passes every epoch.
            switch(tfg.getLevel()) {
                case STATION:
                    // A single station-level filter applies to every location through
                    // allLocations.
                    filter.allLocations = service.getPs().getPsTimeFilters().getByNameAndObjectId(tfg.getName(), Integer.toString(station.getId()), tfg.getLevel());
                    break;
                case LOCATION:
                    for(int locID : station.getLoggingPositions().toArray() ) {
                        // The hierarchy is stored first and is replaced by the location's own
                        // filter when that filter has entries; a location filter of size 0 leaves
                        // the hierarchy in place.
                        filter.wimTF.put(locID, service.getPs().getPsTimeFilters().getHierarchyForLocation(tfg.getName(), locID));
                        TimeFilter locTF = service.getPs().getPsTimeFilters().getByNameAndObjectId(tfg.getName(), Integer.toString(locID), TimeFilterGroupLevel.LOCATION);
                        if (locTF != null && locTF.size() > 0) {
                            filter.wimTF.put(locID, locTF);
                        }
                    }
                    break;
                case SECONDARY:
                    // Filled the same way as the secondary branch of createForPsGCExport2.
                    for (int loc_id : station.getLoggingPositions().toArray()) {
                        filter.wimTF.put(loc_id, service.getPs().getPsTimeFilters().getHierarchyForLocation(tfg.getName(), loc_id) );
                        if (filter.allLocations == null) {
                            filter.allLocations = service.getPs().getPsTimeFilters().getHierarchyForLocation(tfg.getName(), loc_id);
                        } else {
                            filter.allLocations.merge(service.getPs().getPsTimeFilters().getHierarchyForLocation(tfg.getName(), loc_id), false);
                        }
                    }
                    break;
            }
        }
        
        return filter;
    }
    
}
