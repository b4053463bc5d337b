package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * this segment describes an interesting homogeneous traffic segment
 */
public class HomogeneousTrafficSegment implements Serializable, Comparable<HomogeneousTrafficSegment> {

    private static final long serialVersionUID = 1L;

    private long segment_id;

    public long getSegmentID() {
        return segment_id;
    }

    public void setSegmentID(long value) {
        this.segment_id = value;
    }

    /**
     * the following properties are typically overriden by traffic monitoring stations to provide faster access to these properties
     */
    private final double[] latLng = new double[2];

    /**
     * Returns the internal array itself, so writes by the caller change this segment.
     */
    public double[] getLatLng() {
        return this.latLng;
    }

    /**
     * Copies the two values rather than keeping the array passed in; ll must hold at least two
     * elements.
     */
    public void setLatLng(double[] ll) {
        this.latLng[0] = ll[0];
        this.latLng[1] = ll[1];
    }

    private String s_cseg_id;

    public String getClientSegmentID() {
        return this.s_cseg_id;
    }

    public void setClientSegmentID(String value) {
        this.s_cseg_id = value;
    }

    public boolean hasClientSegmentID() {
        return getClientSegmentID() != null;
    }

    /**
     * StartKm may be larger than EndKm; length and midpoint handle either order.
     */
    public double StartKm;
    public double EndKm;
    /**
     * Station direction is saved as compass direction code (see Compass.java)
     */
    public int s_dir = -1;

    public double getLengthKm() {
        return Math.abs(EndKm - StartKm);
    }

    public double getMidPointKm() {
        // Starts from the smaller end, e.g. StartKm 7 and EndKm 3 gives 3 + 4 / 2 = 5.
        return (EndKm > StartKm ? StartKm : EndKm) + getLengthKm() / 2;
    }

    public String description;

    public String getDescription() {
        return this.description;
    }

    /**
     * for preciseMapping, LRSID describes the preciseMapping route id.
     */
    private String lrsID;

    public String getLRSID() {
        return this.lrsID;
    }

    public void setLRSID(String value) {
        this.lrsID = value;
    }

    public int roadSystemID;

    public int getRoadSystemID() {
        return this.roadSystemID;
    }

    public boolean isInside(double dfo_valueKm) {
        // Half-open interval that starts at StartKm and excludes EndKm; when EndKm is below
        // StartKm, no value is inside.
        return dfo_valueKm >= StartKm && dfo_valueKm < EndKm;
    }

    public void copyFrom(HomogeneousTrafficSegment o) {
        this.setSegmentID(o.getSegmentID());
        this.setLRSID(o.getLRSID());
        this.s_dir = o.s_dir;
        this.setClientSegmentID(o.getClientSegmentID());
        this.StartKm = o.StartKm;
        this.EndKm = o.EndKm;
        // The accessors are used here so a station-backed subclass gives its live values; the
        // latLng array is copied, not shared.
        this.setLatLng(o.getLatLng());
        this.description = o.getDescription();
        this.roadSystemID = o.getRoadSystemID();
    }

    /**
     * Orders by linear reference, then by StartKm ascending when an LRS id is set,
     * otherwise by client segment id.
     */
    @Override
    public int compareTo(HomogeneousTrafficSegment o) {
        int compareLRS = LinearReferenceElement.compareSegments(this, o);
        if (compareLRS != 0) {
            return compareLRS;
        }

        // Checks the LRS id through the getter, so subclasses that override it decide which branch
        // is taken.
        if (this.getLRSID() != null) {
            return Double.compare(this.StartKm, o.StartKm);
        }

        // Without an LRS id, both segments need a client segment id, or this throws
        // NullPointerException.
        return this.getClientSegmentID().compareTo(o.getClientSegmentID());
    }
}
