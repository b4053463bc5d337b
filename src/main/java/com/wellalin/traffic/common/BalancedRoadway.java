/*
 * Holds an ordered set of ramp-balancing points for one route part and year, kept both as a list
 * and indexed by client ID. Points enter through add, which turns each station and its group-entry
 * comment into a point. That comment may override the point's role and compass direction, and a
 * point whose ID is already present is ignored. Sorting by sequence ID or by geographic direction
 * reorders the list and then recomputes the start and end anchors from the anchor-role points.
 * AADT and other values are written into each point's station under the roadway's year, which
 * comes from its SiteGroup.
 */
package com.wellalin.traffic.common;

import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BalancedRoadway
        implements Iterable<BalancedRoadway.RampBalancingPoint>, CoordinateObject {

    /**
     * Insertion order, or the order left by the last sort; iteration, toStations and anchor
     * recomputation all follow this order.
     */
    private final ArrayList<RampBalancingPoint> points = new ArrayList<RampBalancingPoint>();
    /**
     * Same points keyed by client ID. add checks this map first, so an ID already present keeps
     * its original point and the list never gets a duplicate.
     */
    private final HashMap<String, RampBalancingPoint> stationsByID = new HashMap<String, RampBalancingPoint>();
    /**
     * Source of getRoute and getPart: either parsed from the group description or fixed at
     * construction, depending on which constructor ran.
     */
    private final RoutePart _routeInfo;

    public BalancedRoadway(SiteGroup sg) {
        this.stationGroup = sg;
        // Route and part are parsed from the SiteGroup description on each call, so a later change
        // to the description is seen.
        this._routeInfo = new RoutePartFromDescription(this);
    }

    public BalancedRoadway(String route, String part, int year) {
        this.stationGroup = new SiteGroup();
        this.stationGroup.setDescription(route);
        this.stationGroup.setYear(year);
        // The route is also stored as the group description, but getRoute and getPart return the
        // raw values given here, not values parsed from it.
        this._routeInfo = new RoutePartRaw(route, part);
    }

    /**
     * Returns 0 unless the last reordering was sortByDirection, which sets 1 after a latitude sort
     * and 3 after a longitude sort. Adding a new point or calling sortBySequenceID sets it back to
     * 0.
     */
    public int getDirection() {
        return lastSortDir;
    }
    /**
     * First anchor-role point in list order, or null when there is none; only recomputeAnchors
     * sets it.
     */
    private RampBalancingPoint startAP;
    /**
     * Last anchor-role point after the first one; it stays null when the list holds fewer than two
     * anchors.
     */
    private RampBalancingPoint endAP;
    private final SiteGroup stationGroup;

    public RampBalancingPoint getAnchorStart() {
        return startAP;
    }

    public RampBalancingPoint getAnchorEnd() {
        return endAP;
    }

    public int size() {
        return points.size();
    }

    public int getYear() {
        return this.stationGroup.getYear();
    }

    @Override
    public String toString() {
        return getYear() + " " + size() + " " + super.toString();
    }

    public int getWorkflow() {
        return stationGroup.getRampWorkflow();
    }

    /**
     * Uses the group's stored coordinate, which need not equal the centroid of the points that
     * getCentroid computes.
     */
    public double[] getGroupLatLng() {
        return this.stationGroup.coordinate.toLatLngHeight();
    }

    @Override
    public LatLongCoordinate getCoordinate() {
        return this.stationGroup.coordinate;
    }

    /**
     * Takes the centroid of the member points rather than the group coordinate and returns it as
     * the array from toLatLngHeight.
     */
    public static double[] getCentroid(BalancedRoadway roadway) {
        LatLongCoordinate result = CoordinateObjectComputation.getCentroid(roadway.points);
        return result.toLatLngHeight();
    }

    public String getDescription() {
        return this.stationGroup.getDescription();
    }

    public String getRoute() {
        return this._routeInfo.getRoute();
    }

    public String getPart() {
        return this._routeInfo.getPart();
    }

    /**
     * The route must be non-null and must equal the stored route ignoring case. A null part is
     * treated as empty, and equalsIgnoreCase(null) is false, so a stored null part never matches.
     * That includes a description with no parenthesised part.
     */
    public boolean matches(String route, String part) {
        if (!route.equalsIgnoreCase(_routeInfo.getRoute())) {
            return false;
        }

        if (part == null) {
            part = "";
        }

        return part.equalsIgnoreCase(_routeInfo.getPart());
    }

    /**
     * Supplies route and part names; one implementation holds a raw pair and the other parses the
     * group description.
     */
    public interface RoutePart {

        String getRoute();

        String getPart();

    }

    public class RoutePartRaw implements RoutePart {

        private final String route;
        private final String part;

        private RoutePartRaw(String rte, String pt) {
            this.route = rte;
            this.part = pt;
        }

        public String getRoute() {
            return route;
        }

        public String getPart() {
            return part;
        }

    }

    /**
     * Parses the owning roadway's description as a route followed by a parenthesised part.
     * Example: "R12 (north)" gives route "R12" and part "north".
     */
    public class RoutePartFromDescription implements RoutePart {

        private BalancedRoadway _roadway;

        private RoutePartFromDescription(BalancedRoadway rw) {
            this._roadway = rw;
        }

        public String getRoute() {
            String desc = _roadway.getDescription();
            if (desc == null) {
                return null;
            }

            // A '(' at index 0 is handled as if there were no '(', so the whole description
            // becomes the route.
            int pos1 = desc.indexOf('(');
            if (pos1 > 0) {
                return desc.substring(0, pos1).trim();
            } else {
                return desc;
            }
        }

        public String getPart() {
            String desc = _roadway.getDescription();
            if (desc == null) {
                return null;
            }

            int pos1 = desc.indexOf('(');
            if (pos1 > 0) {
                // Only a ')' after the '(' closes the part; without one the part is null.
                int pos2 = desc.indexOf(')', pos1);
                if (pos2 > -1) {
                    return desc.substring(pos1 + 1, pos2).trim();
                }
            }

            return null;
        }

    }


    /**
     * Orders points ascending by sequence ID, which is 0 when no comment gave one.
     * Collections.sort is stable, so ties keep their current relative order.
     */
    public void sortBySequenceID() {
        if (points.size() == 0) {
            return;
        }

        Collections.sort(this.points, new SequenceIDComparator());
        // Anchor positions depend on list order, so they must be recomputed after every sort.
        this.recomputeAnchors();
        resetSortDir();
    }

    private int lastSortDir = 0;

    private void resetSortDir() {
        this.lastSortDir = 0;
    }

    /**
     * Sorts by latitude when GeoMath's test on the points returns true, otherwise by longitude. It
     * records which sort ran in lastSortDir for getDirection.
     */
    public void sortByDirection() {
        if (points.size() == 0) {
            return;
        }

        GeoMath gm = new GeoMath();
        boolean ns_or_ew = gm.isNorthSouth_or_EastWest(this.points);
        if (ns_or_ew) {
            gm.sortByLatitude(this.points);
            this.lastSortDir = 1;
        } else {
            gm.sortByLongitude(this.points);
            this.lastSortDir = 3;
        }

        this.recomputeAnchors();
    }

    /**
     * Scans the list in its current order: the first anchor becomes the start and each later
     * anchor overwrites the end. Example: anchors at positions 0, 3 and 5 give start 0 and end 5;
     * a single anchor sets the start and leaves the end null.
     */
    public void recomputeAnchors() {
        startAP = null;
        endAP = null;
        for (RampBalancingPoint point : points) {
            if (point.getRole() == RampBalancingRole.anchor) {
                if (startAP == null) {
                    startAP = point;
                } else {
                    endAP = point;
                }
            }
        }
    }

    /**
     * An unknown station ID is silently ignored. Otherwise the value is stored under "aadt" for
     * this roadway's year.
     */
    public void addAADT(String stationID, double aadt) {
        RampBalancingPoint point = this.stationsByID.get(stationID);
        if (point != null) {
            point.setAADT(aadt);
        }
    }

    /**
     * Uses the same lookup as addAADT and stores the value under the given statistic ID for this
     * roadway's year.
     */
    public void setOtherValue(String stationID, String ID, double value) {
        RampBalancingPoint point = this.stationsByID.get(stationID);
        if (point != null) {
            point.setOtherValue(ID, value);
        }
    }

    /**
     * Takes override data from the station's group-entry comment and asks for anchor
     * recomputation.
     */
    public RampBalancingPoint add(TrafficMonitoringStation station) {
        return this.add(createPoint(this, station), true);
    }

    /**
     * Builds a bare station (created with 0) and override data holding only the given role and
     * compass direction, so the sequence ID stays 0 and the interchange ID null. With
     * recomputeAnchors false, getAnchorStart and getAnchorEnd stay stale until recomputeAnchors or
     * a sort runs.
     */
    public RampBalancingPoint add(String ID, RampBalancingRole role, int compassDir, double lat, double lng, String desc, boolean recomputeAnchors) {
        TrafficMonitoringStation station = new TrafficMonitoringStation(0);
        station.setClientID(ID);
        station.setDescription(desc);
        station.setLatLng(lat, lng);

        SGCommentData cd = new SGCommentData();
        cd.role = role;
        cd.compassDir = compassDir;

        RampBalancingPoint result = new RampBalancingPoint(this, cd, station);
        this.add(result, recomputeAnchors);

        return result;
    }

    /**
     * If the ID is already present, the new point is discarded and the stored one returned,
     * leaving the list, anchors and sort direction unchanged. Otherwise the point is appended at
     * the end, which breaks any earlier sort order, so lastSortDir is reset.
     */
    private RampBalancingPoint add(RampBalancingPoint value, boolean recomputeAnchors) {
        if (this.stationsByID.containsKey(value.getId())) {
            return this.stationsByID.get(value.getId());
        }

        this.stationsByID.put(value.getId(), value);
        points.add(value);

        if (recomputeAnchors) {
            this.recomputeAnchors();
        }

        this.resetSortDir();

        return value;
    }

    public RampBalancingPoint get(String clientID) {
        return this.stationsByID.get(clientID);
    }

    @Override
    public Iterator<RampBalancingPoint> iterator() {
        return points.iterator();
    }

    /**
     * Collects the points' stations in the current list order.
     */
    public StationList toStations() {
        StationList result = new StationList();
        for (RampBalancingPoint p : this.points) {
            result.add(p.station);
        }
        return result;
    }

    public SiteGroup getStationGroup() {
        return stationGroup;
    }

    public String getStationGroupName() {
        return stationGroup.getName();
    }

    /**
     * Wraps one station with its effective role and compass direction. Each is the comment
     * override when one was given, otherwise the value derived from the station. The point keeps
     * its parent roadway so it can read that roadway's year for publication values.
     */
    public static class RampBalancingPoint extends StationCoordinates implements NameDescriptionInterface {

        private static final long serialVersionUID = 1L;
        protected final TrafficMonitoringStation station;
        private final int compassDirNatural;
        private final int compassDirOverride;
        private final RampBalancingRole roleNatural;
        private final RampBalancingRole roleOverride;

        private int sequenceID;
        private String interchangeID;
        private final BalancedRoadway parent;

        private RampBalancingPoint(BalancedRoadway parentRoadway, SGCommentData ovrerdeData, TrafficMonitoringStation s) {
            // Copies the station's position so the point can act as a coordinate, for example in
            // getCentroid.
            super.setLatLng(s.getLatLng());
            this.station = s;
            this.parent = parentRoadway;
            this.roleNatural = RampBalancingRole.getNaturalRole(s);

            // Without override data the sequence ID stays 0 and the interchange ID null. The -1
            // and null markers then make both getters fall back to the natural values.
            if (ovrerdeData != null) {
                this.sequenceID = ovrerdeData.sequenceID;
                this.interchangeID = ovrerdeData.interchangeID;
                this.compassDirOverride = ovrerdeData.compassDir;
                this.roleOverride = ovrerdeData.role;
            } else {
                this.compassDirOverride = -1;
                this.roleOverride = null;
            }

            // Natural direction: no listed directions give 0, exactly one gives that value, and
            // several give 0 for a ramp role or the first listed for any other role.
            int[] dirs = this.station.getLoggingPositions().destinationDirections();
            if (dirs.length == 0) {
                this.compassDirNatural = 0;
            } else if (dirs.length == 1) {
                this.compassDirNatural = dirs[0];
            } else if (this.roleNatural.isRamp) {
                this.compassDirNatural = 0; //invalid - sides of ramps
            } else {
                this.compassDirNatural = dirs[0]; //for now, just take the first one
            }
        }

        public int _getSiteID() {
            return station.getId();
        }

        /**
         * Any exception while reading the first position yields 0.
         */
        public int _getLocID() {
            try {
                return station.getPosition(0).getId();
            } catch (Exception ex) {
                return 0;
            }
        }

        public int _getChannels() {
            return station.size();
        }

        public String getId() {
            return station.getClientID();
        }

        public String getDescription() {
            return station.getDescription();
        }

        public String getStationRoute() {
            return station.getPostedRouteNumber();
        }

        public int getSequenceID() {
            return this.sequenceID;
        }

        public String getInterchangeID() {
            return this.interchangeID;
        }

        /**
         * The override wins when it is 0 or more. Example: override -1 with natural 90 gives 90,
         * while override 0 gives 0.
         */
        public int getCompassDir() {
            return this.compassDirOverride > -1 ? this.compassDirOverride : this.compassDirNatural;
        }

        public RampBalancingRole getRole() {
            return roleOverride != null ? roleOverride : roleNatural;
        }

        /**
         * Subtraction gives ascending sequence order; for example, 3 compared with 7 returns -4.
         */
        public int compareTo(RampBalancingPoint other) {
            return this.getSequenceID() - other.getSequenceID();
        }

        /**
         * Reads the "aadt" publication for the parent roadway's year, so one station can yield
         * different values under roadways of different years. Missing data gives 0.
         */
        public double getAADT() {
            Number result = station.getPublication(this.parent.getYear(), "aadt");
            return result != null ? result.doubleValue() : 0;
        }

        public void setAADT(double aadt) {
            station.addPublication(this.parent.getYear(), "aadt", aadt);;
        }

        public void setOtherValue(String ID, double value) {
            station.addPublication(this.parent.getYear(), ID, value);
        }

        /**
         * Builds one map per publication year, holding "year" plus every statistic name the
         * station has in any year. A statistic absent for a given year is stored as whatever
         * getPublication returns, which getAADT treats as possibly null.
         */
        public List<Map<String, Number>> getAllValues() {
            Set<String> statistics = this.station.getPublicationStatistics();
            Set<Integer> years = this.station.getPublicationYears();

            ArrayList<Map<String, Number>> result = new ArrayList<Map<String, Number>>();
            for (Iterator<Integer> iter = years.iterator(); iter.hasNext(); ) {
                int year = iter.next();
                Map<String, Number> yearData = new HashMap<String, Number>();
                yearData.put("year", year);
                for (Iterator<String> statNameIter = statistics.iterator(); statNameIter.hasNext(); ) {
                    String statistic = statNameIter.next();
                    Number pubValue = this.station.getPublication(year, statistic);
                    yearData.put(statistic, pubValue);
                }
                result.add(yearData);
            }
            return result;
        }

        public String toString() {
            return getId() + " " + getRole() + " " + super.toString();
        }

    }

    /**
     * Orders by ascending sequence ID; sortBySequenceID uses it.
     */
    public static class SequenceIDComparator implements Comparator<RampBalancingPoint> {

        public int compare(RampBalancingPoint o1, RampBalancingPoint o2) {
            return o1.compareTo(o2);
        }
    }

    /**
     * Role of a point in ramp balancing. Ramp roles take their message ID from their LanePurpose;
     * the other roles use a fixed ID.
     */
    public static enum RampBalancingRole implements MessageLabel {

        rampon(LanePurpose.rampon, true) {
            public boolean setLocation(LoggingPosition lp) {
                lp.setMainFrontRamp(LanePurpose.rampon);
                return true;
            }
        },
        rampoff(LanePurpose.rampoff, true) {
            public boolean setLocation(LoggingPosition lp) {
                lp.setMainFrontRamp(LanePurpose.rampoff);
                return true;
            }
        },
        midpoint(1812) {
            public boolean setLocation(LoggingPosition lp) {
                lp.setMainFrontRamp(LanePurpose.mainlane);
                return true;
            }
        },
        /**
         * An anchor leaves the logging position unchanged and returns false, while the ramp roles
         * and midpoint set its lane purpose and return true.
         */
        anchor(2249) {
            public boolean setLocation(LoggingPosition lp) {
                return false;
            }
        };

        private final int messageID;
        public final boolean isRamp;

        RampBalancingRole(int msgID) {
            this.messageID = msgID;
            this.isRamp = false;
        }

        RampBalancingRole(LanePurpose p, boolean isR) {
            this.messageID = p.getMessageID();
            this.isRamp = isR;
        }

        /**
         * Continuously monitored stations are anchors. Otherwise the first monitored position
         * marked rampoff or rampon decides the role, and a station with neither is a midpoint.
         */
        public static RampBalancingRole getNaturalRole(TrafficMonitoringStation station) {
            if (station.isContinuousMonitoring()) {
                return RampBalancingRole.anchor;
            } else {
                for (LoggingPosition lp : station.getMonitoredPositions()) {
                    if (lp.getMFR() == LanePurpose.rampoff) {
                        return RampBalancingRole.rampoff;
                    } else if (lp.getMFR() == LanePurpose.rampon) {
                        return RampBalancingRole.rampon;
                    }
                }

                return RampBalancingRole.midpoint;
            }
        }

        public abstract boolean setLocation(LoggingPosition lp);

        public int getMessageID() {
            return this.messageID;
        }

    }

    /**
     * Per-point overrides read from, and written back as, the pipe-separated group-entry comment:
     * sequence ID, interchange ID, compass direction and role.
     */
    public static class SGCommentData {

        private int sequenceID;
        private String interchangeID;
        private RampBalancingRole role;
        /**
         * -1 means no direction override, matching the test in getCompassDir.
         */
        private int compassDir = -1;

        private SGCommentData() {
        }

        public SGCommentData(RampBalancingRole newrole) {
            this.role = newrole;
        }

        /**
         * Returns false and leaves the fields untouched for null or for text without '|'.
         * Otherwise it resets the sequence and interchange IDs and parses each field in its own
         * try, so a missing or bad field is skipped. Compass direction and role are not reset and
         * keep their earlier values. Example: "12|A|90|rampoff" gives 12, "A", 90 and rampoff.
         * Role names must match exactly, since valueOf is case-sensitive.
         */
        public boolean fromString(String c) {
            //parse comment strings from station-group membership.  example:
            //###|sideofinterstate|1|rampon

            if (c == null) {
                return false;
            }

            this.sequenceID = 0;
            this.interchangeID = null;

            int pos = c.indexOf('|');
            if (pos == -1) {
                return false; // not in proper format
            }

            String[] fields = StringTool.split(c, '|');
            try {
                this.sequenceID = Integer.parseInt(fields[0]);
            } catch (Exception ex) {
            }
            try {
                this.interchangeID = fields[1];
            } catch (Exception ex) {
            }
            try {
                this.compassDir = Integer.parseInt(fields[2]);
            } catch (Exception ex) {
            }
            try {
                this.role = RampBalancingRole.valueOf(fields[3]);
            } catch (Exception ex) {
            }

            return true;
        }

        /**
         * Writes the same four fields in order; a null interchange ID or role leaves an empty
         * field, giving "0||-1|" for a fresh instance.
         */
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(this.sequenceID);
            result.append('|');

            if (this.interchangeID != null) {
                result.append(this.interchangeID);
            }
            result.append('|');

            result.append(this.compassDir);
            result.append('|');


            if (this.role != null) {
                result.append(this.role);
            }

            return result.toString();
        }

    }

    /**
     * Returns null when the comment is absent or has no '|', so the point then uses its natural
     * role and direction.
     */
    private static SGCommentData createOverrideData(String data) {
        SGCommentData result = new SGCommentData();
        if (result.fromString(data)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * The parent supplies the year used for the point's publication values.
     */
    public static RampBalancingPoint createPoint(BalancedRoadway parent, TrafficMonitoringStation station) {
        SGCommentData oData = createOverrideData(station.getCommentForGroupEntry());
        return new RampBalancingPoint(parent, oData, station);
    }
}
