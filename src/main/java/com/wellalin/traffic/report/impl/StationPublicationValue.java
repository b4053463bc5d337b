package com.wellalin.traffic.report.impl;

/**
 *
 * A summary value object to hold up to 2 years of AADT data for a permanent classifier station, along with the growth between the two.
 *
 */
class StationPublicationValue implements Comparable<StationPublicationValue>
{
    public String stationId;

    public double currentAADT;
    public int    currentAADTYear;
    public double lastAADT;
    public int    lastAADTYear;

    public int currentLanesCounted;
    public int lastLanesCounted;

    /**
     * stationId must be non-null because compareTo relies on it.
     */
    public StationPublicationValue(String stationid) {
        this.stationId = stationid;
    }

    /**
     * Repeated calls sum the AADT and lanes for each direction or lane record. The year is
     * overwritten, so the last call decides it.
     */
    public void addStationData(int year, double stationAADT, int numberOfLanes, boolean currentOrLast)
    {
        if (currentOrLast) {
            currentAADT += stationAADT;
            currentLanesCounted += numberOfLanes;
            currentAADTYear = year;
        }
        else {
            lastAADT += stationAADT;
            lastLanesCounted += numberOfLanes;
            lastAADTYear = year;
        }

    }

    /**
     * Orders by station id only, so two values with the same id compare as equal.
     */
    public int compareTo(StationPublicationValue other){
       return this.stationId.compareTo(other.stationId);
    }

    /**
     * Is 0 or meaningless until both the current and last data have been added, because unset
     * years stay 0.
     */
    public int yearDifference()
    {
        return currentAADTYear - lastAADTYear;
    }

} // StationPublicationValue
