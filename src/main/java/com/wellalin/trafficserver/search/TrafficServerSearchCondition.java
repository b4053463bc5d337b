/*
 * Base class for one search step. A subclass implements execute(), and the helper methods turn
 * network areas, routes, route pairs, monitoring stations, segments, intersections, points,
 * addresses and streets into TrafficServerSearchResultObject records. Those records are appended
 * to a list shared with the caller. A driver sets input, then calls init to bind the server and
 * result list (which triggers afterInit), then calls run, which calls execute and catches its
 * exceptions. The nested input class holds the per-type on/off flags that drivers read to decide
 * which conditions to run.
 */
package com.wellalin.trafficserver.search;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.trafficserver.GCStreet;
import com.wellalin.trafficserver.OtherGeoTypeEnum;
import com.wellalin.trafficserver.TrafficServer;
import com.wellalin.trafficserver.screens.CardinalityWidget;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.operators.DelimitedLineBuilder;
import solvedex.traffic.network.GCAbstractPoint;
import solvedex.traffic.network.GCNetworkArea;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkStation;
import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.GCPropertyAddressList;
import solvedex.traffic.network.io.GeoType_Additional;

import java.util.List;
import java.util.function.Consumer;

/**
 * C fixes the input type, so a driver can assign its own input subclass to the input field before
 * calling init.
 */
public abstract class TrafficServerSearchCondition<C extends TrafficServerSearchCondition.TrafficServerSearchInput> implements Runnable {

    protected TrafficServer trafficServer;

    /**
     * Owned by the caller; the same list is passed to every condition of one search, and add locks
     * on it.
     */
    private List<TrafficServerSearchResultObject> result;

    /**
     * Holds the exception from the last failed execute(); it stays null when execute completed.
     */
    private Exception err;

    /**
     * Set directly by the driver before init, so afterInit overrides and execute can both read it.
     */
    protected C input;

    public void init(TrafficServer trafficServer, List<TrafficServerSearchResultObject> result) {
        this.trafficServer = trafficServer;
        this.result = result;
        // Runs only after both fields are set, so overrides can use trafficServer and result.
        afterInit();
    }

    protected void afterInit() {
    }

    protected void add(TrafficServerSearchResultObject r) {
        // Locking on the list itself is the same monitor that a Collections.synchronizedList uses,
        // so this block and the text search's list agree on one lock.
        synchronized (this.result) {
            result.add(r);
        }
    }

    /**
     * Any exception from execute() is kept in err and reported through the traffic server's debug
     * output instead of being thrown, so one failing condition does not stop the caller's
     * remaining conditions.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            err = e;
            trafficServer.debug(e);
        }
    }

    public void addArea(GCNetworkArea area) {
        // Each accepted string goes to the builder, and its toString() becomes the narrative; the
        // record's id is the area's long value, its name is the source ID, and its type is city.
        Consumer<String> desc = DelimitedLineBuilder.createFromLengthSpaceDelimited();

        desc.accept(area.sourceID);
        desc.accept(area.attributes.label);

        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(area, area.getAsLong(), area.sourceID, desc.toString(), GeoType.city);
        // Only areas, routes, route pairs, stations and segments get a coordinate; the other
        // converters leave it as constructed.
        rec.c.setFrom(area.getCoordinate());

        add(rec);
    }

    protected void addRoute(GCNetworkRoute r) {
        // A single route uses its string ID as the record id, and its narrative leaves the ID out
        // (addID false).
        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(r, r.getIDAsString(), r.sourceID, getRouteDescription(r, false), GeoType.route);
        rec.getCoordinate().setFrom(r.getCoordinate());
        add(rec);
    }

    /**
     * Builds the direction HTML, then the direction description, then either '=<id>:' when addID
     * is true or a single space, then the cardinality text, giving the shape
     * <html><text>=<id>:<cardinality> with the ID.
     */
    private String getRouteDescription(GCNetworkRoute r, boolean addID) {
        StringBuilder result = new StringBuilder();

        result.append(r.getDirection().toHTML());
        result.append(r.getDirection().getDescription());
        if (addID) {
            result.append('=');
            result.append(r.getIDAsString());
            result.append(':');
        } else {
            result.append(' ');
        }

        result.append(CardinalityWidget.toString(r.getCardinality()));

        return result.toString();
    }

    protected void addRoute(GCNetworkRoutePair p) {
        // A pair without data produces no record at all.
        if (!p.hasData()) {
            return;
        }

        Consumer<String> dir = DelimitedLineBuilder.createFromLengthSpaceDelimited();

        // Either side may be absent and only present sides contribute, each with its ID, so a pair
        // with both sides yields two delimited entries.
        if (p.positive != null) dir.accept(getRouteDescription(p.positive, true));
        if (p.negative != null) dir.accept(getRouteDescription(p.negative, true));

        // The pair's source ID serves as both the id and the name.
        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(p, p.getSourceID(), p.getSourceID(), dir.toString(), GeoType.route);
        rec.getCoordinate().setFrom(p.getCoordinate());
        add(rec);
    }

    protected TrafficServerSearchResultObject convertStationRec(TrafficMonitoringStation stn) {
        StringBuilder desc = new StringBuilder();

        // Road and description are joined by one space only when both are present, and with
        // neither the narrative is an empty string; for example road A1 and description North give
        // "A1 North".
        if (stn.getRoad() != null) {
            desc.append(stn.getRoad());
        }
        if (stn.getDescription() != null) {
            if (desc.length() > 0) {
                desc.append(' ');
            }
            desc.append(stn.getDescription());
        }

        // Stations use their client ID as the name and take their coordinate from getLatLng rather
        // than setFrom.
        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(stn, stn.getId(), stn.getClientID(), desc.toString(), GeoType.station);
        rec.c.setLatLng(stn.getLatLng());
        return rec;
    }

    protected void addStation(TrafficMonitoringStation stn) {
        // Null stations are skipped, which lets addStations accept iterables with null entries.
        if (stn != null) {
            add(convertStationRec(stn));
        }
    }

    protected void addStations(Iterable<TrafficMonitoringStation> stns) {
        for (TrafficMonitoringStation stn : stns) {
            addStation(stn);
        }
    }

    protected TrafficServerSearchResultObject convertSegmentRec(GCNetworkSegment s) {
        StringBuilder desc = new StringBuilder();

        desc.append(s.getDirection().toHTML());
        desc.append(s.getDirection().getDescription());
        // Pathname and description are both optional; the description gets a ': ' prefix whenever
        // anything comes before it, giving direction, then ' pathname', then ': description'.
        if (s.attributes.pathname != null) {
            desc.append(' ');
            desc.append(s.attributes.pathname);
        }
        if (s.attributes.description != null) {
            if (desc.length() > 0) {
                desc.append(": ");
            }
            desc.append(s.attributes.description);
        }

        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(s, s.getAsLong(), s.sourceID, desc.toString(), GeoType.segment);
        rec.c.setFrom(s.getCoordinate());

        return rec;
    }

    protected void addSegments(Iterable<GCNetworkSegment> segments) {
        for (GCNetworkSegment s : segments) {
            addSegment(s);
        }
    }

    protected void addSegment(GCNetworkSegment s) {
        if (s != null) {
            add(convertSegmentRec(s));
        }
    }

    protected void addIntersections(Iterable<GCNetworkStation> intersections) {
        for (GCNetworkStation s : intersections) {
            if (s != null) {
                add(convertIntersectionRec(s));
            }
        }
    }

    protected TrafficServerSearchResultObject convertIntersectionRec(GCNetworkStation p) {
        // Intersections get no coordinate and reuse the source ID as the narrative.
        TrafficServerSearchResultObject result = new TrafficServerSearchResultObject(p, p.getAsLong(), p.sourceID, p.sourceID, OtherGeoTypeEnum.intersection);
        return result;
    }

    /**
     * Shared by addPoint and addAddresses; geoT selects the type name stored in the record.
     */
    protected TrafficServerSearchResultObject convertPointRec(GCAbstractPoint p, OtherGeoTypeEnum geoT) {
        TrafficServerSearchResultObject result = new TrafficServerSearchResultObject(p, p.getAsLong(), p.sourceID, p.sourceID, geoT);
        return result;
    }

    protected void addPoint(GCAbstractPoint p) {
        if (p != null) {
            add(convertPointRec(p, OtherGeoTypeEnum.point));
        }
    }

    protected void addAddresses(GCPropertyAddressList addresses) {
        for (GCPropertyAddress s : addresses) {
            if (s != null) {
                add(convertPointRec(s, OtherGeoTypeEnum.address));
            }
        }
    }

    protected void addStreet(GCStreet street) {
        // The id is the constant 0, so getID returns "0" for every street; the narrative is the
        // street's toString().
        TrafficServerSearchResultObject rec = new TrafficServerSearchResultObject(street, 0, street.sourceID, street.toString(), OtherGeoTypeEnum.street);
        add(rec);
    }

    /**
     * Performs the actual lookup and reports hits through the add helpers; exceptions thrown here
     * are caught by run.
     */
    protected abstract void execute() throws Exception;

    /**
     * Flags read by the search drivers to decide which conditions to run; by default every type is
     * returned except OpenStreetMap results.
     */
    public static abstract class TrafficServerSearchInput {

        public boolean openStreetMap = false;
        public boolean returnStations = true;
        public boolean returnSegments = true;
        public boolean returnPoints = true;
        public boolean returnUrbanAreas = true;
        public boolean returnAddresses = true;

        /**
         * openStreetMap is not touched here, so it keeps its own setting.
         */
        public void setReturnObjects(boolean value) {
            returnStations = value;
            returnSegments = value;
            returnPoints = value;
            returnUrbanAreas = value;
            returnAddresses = value;
        }

        /**
         * Matches by identity against five enum constants; any other type, such as GeoType.route,
         * changes nothing.
         */
        public void setReturnObject(Enum<?> type, boolean value) {
            if (type == GeoType.station) {
                returnStations = value;
            } else if (type == GeoType.segment) {
                returnSegments = value;
            } else if (type == GeoType.city) {
                returnUrbanAreas = value;
            } else if (type == GeoType_Additional.point) {
                returnPoints = value;
            } else if (type == GeoType_Additional.address) {
                returnAddresses = value;
            }
        }

        public void setOneReturnObject(Enum<?> type) {
            // Clears all five flags first, so with an unmatched type every flag ends up false.
            setReturnObjects(false);
            setReturnObject(type, true);
        }
    }
}
