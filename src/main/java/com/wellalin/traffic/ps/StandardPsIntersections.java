/*
 * Moves intersections to and from the station records kept by StandardPsSite. storeRoadways turns
 * an Intersection into a station and adds it. storeRoadwaysGeometry saves each logging position's
 * turn path as GeoJSON location geometry. get rebuilds an Intersection from the station header and
 * those stored coordinates. The last two look the station up by the intersection id, so the
 * station must already exist.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.gcfuri.drivers.trafficserver.IntersectionGeoJSONWriter;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.Intersection;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawTrafficDataHeader;

import java.util.List;
import java.util.Map;

/**
 * This implementation provides basic data extraction and storage for intersections.
 */

public class StandardPsIntersections implements PsIntersections {

    /**
     * All reads and writes go through this site object; this class keeps no state of its own.
     */
    private final StandardPsSite psSite;

    public StandardPsIntersections(StandardPsSite ps) {
        psSite = ps;
    }
    
    @Override
    public StationList getStations(boolean getLocations, int maxResults) throws Exception {
        StationList result = new StationList();
        // Stations are searched by intersection and collected into the fresh list.
        psSite.getStations(PsSiteSearchKey.BY_INTERSECTION, null, false, getLocations, maxResults, result);
        return result;
    }
    
    /**
     * @return center of all intersection stations.
     */
    @Override
    public LatLongCoordinate getCentroidOfIntersections() throws Exception {
        // Locations are not loaded because only the list's center is needed; -1 is passed as
        // maxResults.
        StationList intersections = getStations(false,-1);
        return new LatLongCoordinate(intersections.getCenter());
    }
    
    
    @Override
    public int storeRoadways(User user, Intersection intersection) throws Exception {
        // Only road and bike lanes go into the stored header; pedestrian crossings and sidewalks
        // are left out.
        boolean addRoadAndBike=true;
        boolean addPedCrossings=false;
        boolean addSidewalks=false;
        
        TrafficMonitoringStation station=WellalinPRNData.toStation(intersection.toHeader(addRoadAndBike,addPedCrossings,addSidewalks));
        
        return psSite.addStation(user, station);
    }
    
    @Override
    public boolean storeRoadwaysGeometry(User user, Intersection intersection)
            throws Exception {
        int result=0;
        
        TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, intersection.getID(), true);
        
        // store the turn path of each logging position as its location geometry
        for (LoggingPosition lp:station.getLoggingPositions()) {
            // The approach comes from the logging position's direction with false and the
            // departure from its direction with true. A position with no matching turn, or no
            // GeoJSON for it, is skipped.
            ChannelDirEnum approach=ChannelDirEnum.fromCode(lp.getDirection(false));
            ChannelDirEnum depart=ChannelDirEnum.fromCode(lp.getDirection(true));
            Intersection.TurnByDir turndir=intersection.getTurnByDir(approach, depart);
            
            if (turndir!=null) {
                String geojson=IntersectionGeoJSONWriter.toTurnPath(turndir);
                
                if (geojson!=null) {
                    int recordsUpdated=psSite.updateLocationGeoFromGeoJSON(user, lp.getId(), geojson);
                    result+=recordsUpdated;
                }
            }
        }
        
        // Returns true when at least one location record was updated, and false when the station
        // has no usable turns.
        return result>0;
    }
    @Override
    public int storeWalkways(User user, Intersection intersection) throws Exception {
        // Walkways are not stored, and -1 is returned.
        return -1;
    }
    
    @Override
    public Intersection get(String intID, boolean addRoadAndBike, boolean addPedCrossings, boolean addSidewalks) throws Exception {
        TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, intID, true);
        RawTrafficDataHeader header=new RawTrafficDataHeader();
        
        // The header's channels are filled from the station first, so that the coordinates below
        // can be attached to them.
        WellalinPRNData.setHeaderFromStation(station,header.F.FU,header.S);
        
        if (addRoadAndBike) {
            // Coordinates are keyed by location id. An entry is skipped when its list is empty,
            // its id matches no logging position or that position's channel is missing from the
            // header. Points are appended in stored order.
            Map<Integer,List<LatLongCoordinate>> coordsByLocID = psSite.getLocationGeoFromSiteID(station.getId());
            for (Map.Entry<Integer,List<LatLongCoordinate>> entry:coordsByLocID.entrySet()) {
                List<LatLongCoordinate> coords=entry.getValue();
                
                if (coords.size()>0) {
                    LoggingPosition lp = station.getLoggingPositions().getPosition(entry.getKey());
                
                    if (lp!=null) {
                        ChannelData cd = header.S.getChannel(lp.getChannel());
                        
                        if (cd!=null) {
                            for (LatLongCoordinate coord:coords) {
                                cd.getGeometry().addPoint(coord);
                            }
                        }
                    }
                }
            }
        }
        
        return new Intersection(header.S);
    }
}
