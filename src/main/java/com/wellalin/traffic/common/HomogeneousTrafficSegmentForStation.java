/*
 * Presents a monitoring station as a segment by reading LRS id, coordinates, client segment id and
 * description live from the station instead of inherited fields. Setting the client segment id
 * writes the station's "segmentid" property, so copyFrom and compareTo work on station data.
 */
package com.wellalin.traffic.common;

/**
 * returns all the key properties for this station, mapped onto the HomogeneousTrafficSegment signature
 */
class HomogeneousTrafficSegmentForStation extends HomogeneousTrafficSegment {

    private static final long serialVersionUID = 1L;
    private TrafficMonitoringStation s;

    protected HomogeneousTrafficSegmentForStation(TrafficMonitoringStation parent) {
        this.s = parent;
    }

    @Override
    public String getLRSID() {
        return s.getReferenceProperty(TrafficMonitoringStation.TAG_LRSID);
    }

    @Override
    public double[] getLatLng() {
        return s.getLatLng();
    }

    @Override
    public String getClientSegmentID() {
        return s.getReferenceProperty("segmentid");
    }

    @Override
    public void setClientSegmentID(String value) {
        s.setReferenceProperty("segmentid", value);
    }

    @Override
    public String getDescription() {
        return s.getDescription();
    }

}
