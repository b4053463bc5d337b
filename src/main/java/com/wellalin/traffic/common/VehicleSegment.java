/*
 * Holds an ordered list of axle groups and a numeric type code, and derives totals from those
 * groups. The axle count and the mass are sums over the groups. The wheelbase chains the group
 * lengths with the spacing before each later group, and the group string joins the axle counts of
 * the groups. Groups must be added in order along the vehicle, because the wheelbase reads the
 * spacing of each later group's first axle.
 */
package com.wellalin.traffic.common;

import java.util.Vector;

/**
 * Part of any vehicle, which has fixed axle spacing or allows large spacing only with other
 * segments. A tractor-semitrailer combination consists of 2 vehicle segments.
 * 
 */
public class VehicleSegment
{
    /**
     * These are the type codes that SegmentName knows; setSegmentType accepts any int, and
     * SegmentName shows every other value as Unknown.
     */
    public static final int UNKNOWN = 0;
    public static final int TRACTOR = 10;
    public static final int RIGID = 20;
    public static final int LONGTRAILER = 30;
    public static final int PIGTRAILER = 40;
    public static final int DOGTRAILER = 50;

    public VehicleSegment(){
        this(UNKNOWN);
    }

    public VehicleSegment( int aSegmentType){
        setSegmentType( aSegmentType);
    }

    public void addGroup( AxleGroup aGroup){
        FGroups.addElement( aGroup);
    }

    public AxleGroup getGroup( int index){
        return (AxleGroup)FGroups.elementAt( index);
    }

    public int numberOfGroups(){
        return FGroups.size();
    }

    public int numberOfAxles(){
        int vResult = 0;
        for (int i = 0; i < numberOfGroups(); i++)
            vResult += getGroup(i).numberOfAxles();
        return vResult;
    }

    public double getSegmentMass(){
        double vResult = 0;
        for (int i = 0; i < numberOfGroups(); i++)
            vResult += getGroup(i).getMass();
        return vResult;
    }

    /**
     * Set segment type.
     * @param aType Any of supported.
     */
    public void setSegmentType( int aType){
        m_SegmentType = aType;
    }

    public int getSegmentType(){
        return m_SegmentType;
    }

    /**
     * Adds the first group's length to, for each later group, its length plus its first axle's
     * spacing. For example, groups of length 0 and 1.3 with a 4.0 spacing before the second give 0
     * + 1.3 + 4.0 = 5.3. A segment with no groups gives 0.
     */
    public double getSegmentWheelbase(){
        if (numberOfGroups() <= 0)
            return 0;
        double vResult = getGroup( 0).groupLength();
        for (int i = 1; i < numberOfGroups(); i++)
            vResult = vResult + getGroup( i).groupLength() + getGroup( i).getAxle( 0).getSpacing();
        return vResult;
    }

    /** number of axles of each group, concatenated */
    public String asSegmentString(){
        // Groups of 1, 2 and 2 axles give "122", and a segment with no groups gives an empty
        // string.
        String vStr = "";
        for (int i = 0; i < numberOfGroups(); i++)
            vStr += getGroup( i).numberOfAxles();
        return vStr;
    }

    /** display name of a segment type */
    public static String SegmentName( int index){
        switch( index){
            case TRACTOR: return "Tractor";
            case RIGID: return "Truck";
            case LONGTRAILER: return "Trailer";
            case PIGTRAILER: return "Pig";
            case DOGTRAILER: return "Dog";
            default: return "Unknown";
        }
    }

    private Vector FGroups = new Vector();
    private int m_SegmentType = UNKNOWN;
    private double m_TareMass = 0;

}
