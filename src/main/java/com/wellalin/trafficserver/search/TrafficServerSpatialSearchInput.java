/*
 * Spatial search input: a centre coordinate and a radius in metres, which defaults to 3000
 * (radiusKm 3.0).
 */
package com.wellalin.trafficserver.search;

import solvedex.traffic.formats.LatLongCoordinate;

public class TrafficServerSpatialSearchInput extends TrafficServerSearchCondition.TrafficServerSearchInput {

    public final LatLongCoordinate coordinate = new LatLongCoordinate();

    public LatLongCoordinate getCoordinate() {
        return coordinate;
    }

    public int radiusM = 3000;

    public double radiusKm() {
        return radiusM / 1000.0;
    }

    public boolean KLUDGE_FILTER = true;

    /**
     * The spatial driver reads these flags and runs the segment search once for each flag that is
     * enabled.
     */
    public boolean myNetwork = true;
    public boolean otherNetworks = true;
}
