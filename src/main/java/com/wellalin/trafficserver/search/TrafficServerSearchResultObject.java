/*
 * Holds one search hit: the source object, an id, a name, a narrative and the type stored as its
 * enum constant name, plus a coordinate that the search conditions fill in after construction.
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;

public class TrafficServerSearchResultObject implements CoordinateObject {

    public final Object data;
    private final Object id;
    private final String name;
    private final String narrative;
    private final String geoType;

    protected final LatLongCoordinate c = new LatLongCoordinate();

    /**
     * Package-private, so only classes in this package create records; geoT must not be null,
     * since name() is called on it.
     */
    TrafficServerSearchResultObject(Object data, Object id, String name, String narr, Enum<?> geoT) {
        this.data = data;
        this.id = id;
        this.name = name;
        this.narrative = narr;
        this.geoType = geoT.name();
    }

    public String getID() {
        // An id of any type is returned as text, and a null id stays null.
        return id != null ? id.toString() : null;
    }

    public Object getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getNarrative() {
        return narrative;
    }

    public String getGeoType() {
        return geoType;
    }

    @Override
    public LatLongCoordinate getCoordinate() {
        return c;
    }
}
