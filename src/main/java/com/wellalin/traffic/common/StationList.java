/*
 * Holds a list of traffic monitoring stations alongside two hash indexes, one by client station ID
 * and one by numeric id, which add, remove and clear keep in step. As a VehicleFilter it collects
 * every value it is given, either keeping all of them or keeping only the first per client ID.
 * Other methods derive views from the list: sub-lists, ID arrays, coordinates, segments, routes,
 * the centroid, and the station nearest a point.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.math.curves.Line;

import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class StationList extends VehicleFilter implements Iterable<TrafficMonitoringStation> {

    /**
     * True keeps every station passed to the filter; false keeps only the first station per client
     * ID.
     */
    private boolean filterNormalOrUnique = true;
    private List<TrafficMonitoringStation> list = new ArrayList();
    /**
     * Keyed by exact client ID, so lookups here are case-sensitive, unlike the linear
     * indexOfByClientId. With duplicate client IDs the list holds every station, but the index
     * points only at the last one added.
     */
    private HashMap<String,TrafficMonitoringStation> stationIdIndex = new HashMap();
    private HashMap<Integer,TrafficMonitoringStation> siteIdIndex = new HashMap();
    public String description;

    public StationList(){}

    public StationList(TrafficMonitoringStation stn) {
        add(stn);
    }

    public void setFilterNormalOrUnique(boolean value){  filterNormalOrUnique = value;    }

    @Override
    public boolean doFilterOther( Object value ) throws Exception {
        if ( filterNormalOrUnique )
            add((TrafficMonitoringStation) value);
        else
            addUnique((TrafficMonitoringStation) value);

        return true;
    }

    @Override
	public void clear() {
        list.clear();
        stationIdIndex.clear();
        siteIdIndex.clear();
    }

	/**
	 * Returns the live backing list; any change made through it skips both indexes.
	 */
	public List<TrafficMonitoringStation> asList() {
        return list;
    }

    public boolean hasUnarchivedStations() {
        for( TrafficMonitoringStation tms : list ) {
            if( !tms.archived() ) return true;
        }
        return false;
    }

    public TrafficMonitoringStation remove(int index) {
        TrafficMonitoringStation result = list.remove(index);
        if ( result != null ) {
            stationIdIndex.remove(result.getClientID());
            siteIdIndex.remove(result.getId());
        }
        return result;
    }
    public TrafficMonitoringStation removeById(int wellalinId) {
        // The client ID entry is removed only if it still maps to this very station, so a later
        // duplicate that replaced it in the index stays reachable.
        TrafficMonitoringStation site = siteIdIndex.remove(wellalinId);
        if ( site == null ) return null;  // remove from siteIdIndex first, confirm it existed before removing the rest
        list.remove(site);
        stationIdIndex.remove(site.getClientID(), site);
        return site;
    }

    public void add(Iterable<TrafficMonitoringStation> _list) {
        if ( _list == null ) return;

        for( TrafficMonitoringStation stn : _list ) {
            add(stn);
        }
    }

    public void addUnique(Iterable<TrafficMonitoringStation> _list) {
        if ( _list == null ) return;

        for( TrafficMonitoringStation stn : _list ) {
            addUnique(stn);
        }
    }

    public boolean addUnique(TrafficMonitoringStation station) {
        TrafficMonitoringStation existingSite = getSiteFromClientId(station.getClientID());
        if ( existingSite == null ) {
            add(station);
            return true;
        }
        return false;
    }

    /**
     * When a station with the same client ID already exists, the incoming station itself is not
     * added; only its positions are copied across.
     */
    public void addOrMerge(TrafficMonitoringStation site) {
        TrafficMonitoringStation existingSite = getSiteFromClientId(site.getClientID());
        if ( existingSite == null ) {
            add(site);
            return;
        }

        for( int i = 0; i < site.size(); i++ ){
            LoggingPosition lp = site.getPosition(i);

            try {
                // A found direction and lane is skipped; a position whose lookup returns null
                // or throws is added.
                if ( existingSite.getPositionFromDirTo(lp.getDirection(true), lp.getLaneAsInt()) == null )
                    existingSite._addPosition(lp);
            } catch(Exception ex) {
                existingSite._addPosition(lp);
            }
        }
    }

	/**
	 * Null is ignored. Adding a station whose client ID or id is already present replaces that
	 * index entry but leaves the earlier station in the list.
	 */
	public void add(TrafficMonitoringStation value) {
        if ( value != null ) {
            list.add(value);
            stationIdIndex.put(value.getClientID(), value);
            siteIdIndex.put(value.getId(), value);
        }
    }

    public TrafficMonitoringStation getSiteFromId(int wellalinId) {
        return siteIdIndex.get(wellalinId);
    }
    public boolean hasSiteFromId(int wellalinId) {
        return getSiteFromId(wellalinId) != null;
    }

    public final List<StationCoordinates> toCoordinates(boolean returnCoordinatesAtZero) {
        ArrayList<StationCoordinates> result = new ArrayList();
        for( TrafficMonitoringStation tms : this ) {
            StationCoordinates c = tms.copyCoordinates();
            // Stations whose coordinates are zero are dropped unless the caller asks for them.
            if ( returnCoordinatesAtZero || c.notZero() )
                result.add(c);
        }
        return result;
    }

    public final List<HomogeneousTrafficSegment> toSegments() {
        ArrayList<HomogeneousTrafficSegment> result = new ArrayList();
        for( TrafficMonitoringStation tms : this ) {
            // Only stations with an LRS client segment ID produce a segment.
            if ( tms.getLRS_ClientSegmentID() != null ) {
                HomogeneousTrafficSegment segment = new HomogeneousTrafficSegment();
                tms.copyTo(segment);
                result.add(segment);
            }
        }
        return result;
    }

    public int indexOfByClientId(String clientid) {
        for( int i = 0; i < size(); i++ ){
            TrafficMonitoringStation result = get(i);
            // Case-insensitive linear scan returning the first match, or -1 when no station
            // matches.
            if ( result.getClientID() != null && result.getClientID().equalsIgnoreCase(clientid) )
                return i;
        }
        return -1;
    }

    public int indexOfById(int wellalinId) {
        for( int i = 0; i < size(); i++ ){
            TrafficMonitoringStation result = get(i);
            if ( result.getId() == wellalinId )
                return i;
        }

        return -1;
    }


	public TrafficMonitoringStation getSiteFromClientId(String clientid) {
        return stationIdIndex.get(clientid);
    }

    public TrafficMonitoringStation getSiteFromLoggerSiteId(String loggerid) {
        for( int i = 0; i < size(); i++ ){
            TrafficMonitoringStation result = get(i);
            String lg = result.getLoggerSiteId();
            if ( lg != null && lg.equalsIgnoreCase(loggerid) )
                return result;
        }
        return null;
    }

    public TrafficMonitoringStation get(int value) {
        return list.get(value);
    }

	public int size() {
        return list.size();
    }

    public int numberOfLocations() {
        int result = 0;
        for( TrafficMonitoringStation tms : list ) {
            result += tms.size();
        }
        return result;
    }

    /**
     * Linear search over each station's positions for the location id; returns the first station
     * holding it, or null.
     */
    public TrafficMonitoringStation getSiteFromLocId(int locid) {
        for( TrafficMonitoringStation result : list ) {
            if ( result.getPositionById(locid) != null )
                return result;
        }
        return null;
    }

    public boolean hasSite(String stationId) {
        return getSiteFromClientId(stationId) != null;
    }

    public LoggingPositionList getLoggingPositions() {
        LoggingPositionList result = new LoggingPositionList();
        for( TrafficMonitoringStation station : list ) {
            result._addAll(station.getLoggingPositions());
        }
        return result;
    }

    /** creates a new sub-list with only the selected primary region name
     */
    public StationList selectByPrimaryRegion( String primaryRegionName ) {
        StationList result = new StationList();
        for( TrafficMonitoringStation station : list ) {
            // A station whose region lookup throws is left out instead of ending the selection,
            // and the name must match exactly, including case.
            try{
                String regionName = station.getPrimaryRegionName();
                if ( regionName != null && regionName.equals(primaryRegionName ) )
                    result.add(station);
            }catch ( Exception ex ) { }
        }
        return result;
    }

    /** creates a new sub-list with only the selected LRS id
     */
    public StationList selectByLRSId( String lrsID ) {
        StationList result = new StationList();
        for( TrafficMonitoringStation station : list ) {
            try {
                String lrs = station.getLRSId();
                if ( lrs != null && lrs.equals(lrsID) )
                    result.add(station);
            } catch ( Exception ex ) { }
        }
        return result;
    }

    public StationList sortByClientId() {
        return sortByClientId(true);
    }
    /**
     * Sorts this list in place and returns this; the indexes keep their entries because only order
     * changes.
     */
    public StationList sortByClientId(boolean byStringOrByInt) {
        StationIdentificationComparator.sortBy_StationClientId(byStringOrByInt, list);
        return this;
    }

    public StationList sortByDFOStart() {
        StationIdentificationComparator.sortBy_DFOStart(list);
        return this;

    }

    /** the param has to be one of the stationfieldenum values that defines some standard fields
     */
    public StationList sortBy(StationFieldEnum field) {

        // Sorts a copy, so this list keeps its order and a new StationList with its own indexes is
        // returned.
        List<TrafficMonitoringStation> newList = new ArrayList();
        newList.addAll(list);
        StationIdentificationComparator.sortBy(newList, field);
        StationList result = new StationList();
        result.add(newList);

        return result;
    }

    public StationList sortByTravelDirection() {

        ArrayList<Double> lat = new ArrayList(), lng = new ArrayList();
        for( TrafficMonitoringStation stn : list ) {
            double[] ll = stn.getLatLng();
            // A latitude of exactly zero is taken as a missing position, and that station is
            // skipped.
            if ( ll[0] != 0 ) {
                lat.add( ll[0] );
                lng.add( ll[1] );
            }
        }
        // Row 0 holds longitudes as x and row 1 holds latitudes as y for the fit.
        double[][] xyValues = new double[2][lng.size()];
        for( int i = 0; i < lng.size(); i++ ) {
            xyValues[0][i] = lng.get(i);
            xyValues[1][i] = lat.get(i);
        }
        Line.bestFit(xyValues[0], xyValues[1]);

        return this;
    }

    public List<String> getClientIds() {
        List<String> result = new ArrayList();
        for( TrafficMonitoringStation site : list )
            result.add(site.getClientID());
        return result;
    }

    public int[] getIdsAsArray() {
        int[] result = new int[list.size()];
        for( int i = 0; i < list.size(); i++ ){
            result[i] = list.get(i).getId();
        }
        return result;
    }

    public List<Integer> getIdsAsList() {
        ArrayList<Integer> result = new ArrayList();
        for( TrafficMonitoringStation stn : list )
            result.add(stn.getId());
        return result;
    }

    public String[] getStationIdsAsArray() {
        String[] result = new String[list.size()];
        for( int i = 0; i < list.size(); i++ ){
            result[i] = list.get(i).getClientID();
        }
        return result;
    }

    public Set<String> getRoutes() {

        String routeId = null;
        // The set drops duplicate route numbers, and stations with no posted route are skipped.
        HashSet<String> result = new HashSet();

        for( TrafficMonitoringStation stn : list ) {

            routeId = stn.getPostedRouteNumber();
            if ( routeId != null )
                result.add(routeId);
        }

        return result;
    }

    public LatLongCoordinate getCentroid() {
        return CoordinateObjectComputation.getCentroid(list);
    }

    public double[] getCenter() {
        return getCentroid().toLatLngHeight();
    }

    @Override
    public Iterator<TrafficMonitoringStation> iterator() {
		return list.iterator();
	}

    public TrafficMonitoringStation getNearestTo(double[] latLng) {
        // No distance limit, so this returns null only for an empty list.
        GetNearestStation g = new GetNearestStation(latLng, Double.MAX_VALUE);
        return g.apply(this);
    }

    public static class GetNearestStation implements Function<StationList, TrafficMonitoringStation> {

        private final LatLongCoordinate centroid;
        /**
         * Set on each apply call and read afterwards through getBestDistM; it holds the distance
         * to the first station while that station is still the best.
         */
        private double bestDistM;
        public final double maxDistM;

        public double getBestDistM() { return bestDistM; }

        public GetNearestStation(LatLongCoordinate c, double maxDistM) {
            this(c.toLatLngHeight(), maxDistM);
        }
        /**
         * Element 0 is read as latitude and element 1 as longitude.
         */
        public GetNearestStation(double[] latLng, double maxDistM) {
            this.centroid = new LatLongCoordinate( latLng[0], latLng[1] );
            this.maxDistM = maxDistM;
        }

        @Override
        public TrafficMonitoringStation apply(StationList result) {

            if ( result.size() == 0 ) return null;

            TrafficMonitoringStation bestStation = result.get(0);
            bestDistM = CoordinateObjectComputation.getGreatCircleDistance(bestStation.getCoordinate(), centroid);

            for( int i = 1; i < result.size(); i++ ) {
                TrafficMonitoringStation nextStation = result.get(i);
                double nextDistM = CoordinateObjectComputation.getGreatCircleDistance(nextStation.getCoordinate(), centroid);
                if ( nextDistM < bestDistM ) {
                    bestDistM = nextDistM;
                    bestStation = nextStation;
                }
            }

            if ( bestDistM > maxDistM ) return null;

            return bestStation;
        }
    }
}
