/*
 * Splits the data text into suburb, division and map reference, each read from where the previous
 * one ended plus one separator character. hasChanged is true when the text ends with '!'.
 */
package com.caldelin.wim.scats;

/**
 * Describes the suburb containing an intersection.
 *
 */
class LocationRecord extends ScatsPcIntgrfRecord {

    public String SuburbName;
    public String RTADivision;
    public String UBDMapReference;
    public boolean hasChanged;

    public LocationRecord() {
        super();
    }

    protected void setupFromData(String otherData) throws Exception {
        int start = 0;
        SuburbName = parse(otherData, start);
        start += SuburbName.length() + 1;
        RTADivision = parse(otherData, start);
        start += RTADivision.length() + 1;
        UBDMapReference = parse(otherData, start);
        hasChanged = otherData.charAt(otherData.length() - 1) == '!';
    }

    public String toString() {
        return "LOCATION: " + SuburbName + " " + RTADivision + " " + UBDMapReference + " " + hasChanged;
    }
}
