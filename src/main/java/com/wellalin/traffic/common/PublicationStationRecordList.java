/*
 * Collects one station's annual publication records, indexed both by position in a list and by
 * year in a map, and tracks the earliest and latest year seen. Records arrive in three ways: as
 * whole station records, as lane records grouped into a per-year station record created on demand,
 * or as a single summary value wrapped into a new record. The list keeps every record in arrival
 * order, while the map holds the last one added for each year. Reads by index and by year can
 * therefore differ when a year repeats.
 */
package com.wellalin.traffic.common;

import com.ixnovia.math.curves.Line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PublicationStationRecordList implements Iterable<AnnualPublicationStationRecord> {
    private String stationId;
    private double[] ll;
    private String lastStatistic;
    /**
     * Starts at {MAX_VALUE, MIN_VALUE} so that the first year replaces both ends; an empty list
     * reports this inverted pair.
     */
    private int[] yearSpan = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
    private HashMap<Integer, AnnualPublicationStationRecord> yearsIndex = new HashMap<Integer, AnnualPublicationStationRecord>();
    private ArrayList<AnnualPublicationStationRecord> _list = new ArrayList<AnnualPublicationStationRecord>();

    public PublicationStationRecordList(final String stationId) {
        this.stationId = stationId;
    }

    public PublicationStationRecordList(final AnnualPublicationStationRecord stationRec) {
        this(stationRec.getClientID());
        add(stationRec);
    }

    public void setLatLng(final double lat, final double lng) {
        ll = new double[]{lat, lng};
    }

    public boolean hasCoordinate() {
        return ll != null;
    }

    public double[] getLatLng() {
        return ll;
    }

    public String getClientID() {
        return this.stationId;
    }

    public String getLastStatistic() {
        return this.lastStatistic;
    }

    public int[] getYearSpan() {
        return this.yearSpan;
    }


    private void addToYear(final AnnualPublicationStationRecord rec) {
        Integer year = rec.getYear();
        if (year < yearSpan[0]) {
            yearSpan[0] = year;
        }
        if (year > yearSpan[1]) {
            yearSpan[1] = year;
        }
        // put replaces any earlier record for the same year, while callers still append to the
        // list.
        this.yearsIndex.put(year, rec);
    }


    public void add(final AnnualPublicationStationRecord stationRec) {
        if (stationRec == null) {
            return;
        }
        addToYear(stationRec);
        _list.add(stationRec);
        // Only whole station records update the last statistic; lane records added below leave it
        // unchanged.
        this.lastStatistic = stationRec.getProperty();
    }

    public void add(final AnnualPublicationLaneRecord rec) {
        if (rec == null) {
            return;
        }

        // the station record for the year is null if it doesn't exist yet
        Integer year = rec.year;
        AnnualPublicationStationRecord stationRec = yearsIndex.get(year);
        if (stationRec == null) {
            // The new record takes its year and property from the first lane record of that year.
            // Later lanes for the same year join it without their property being compared.
            stationRec = new AnnualPublicationStationRecord(rec.year, stationId, rec.property);
            addToYear(stationRec);
            _list.add(stationRec);
        }
        stationRec.addRecord(rec);
    }

    /**
     * Builds a summary lane record that carries the value and job key, wraps it in a new station
     * record and adds that through add. The new record therefore becomes the map entry for its
     * year and also sets the last statistic.
     */
    public AnnualPublicationStationRecord addStationRec(final int year, final String property, final double value, final String jobKey) {
        AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
        laneRec.setAsSummaryRec();
        laneRec.property = property;
        laneRec.setStationId(stationId);
        laneRec.value = value;
        laneRec.year = year;
        laneRec.jobkey = jobKey;

        AnnualPublicationStationRecord stationRec = new AnnualPublicationStationRecord(laneRec);
        add(stationRec);
        return stationRec;
    }

    public AnnualPublicationLaneRecord[] getYearsWithResults(final int locid, final boolean sortAscending) throws Exception {
        ArrayList<AnnualPublicationLaneRecord> list = new ArrayList<AnnualPublicationLaneRecord>();
        // HashMap order here; the list is sorted by year below and copied in the requested
        // direction.
        Iterator<Map.Entry<Integer, AnnualPublicationStationRecord>> it = this.yearsIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AnnualPublicationStationRecord> e = it.next();
            AnnualPublicationStationRecord r = e.getValue();
            // Years whose record has nothing at locid are left out, so the result can be shorter
            // than the number of years.
            AnnualPublicationLaneRecord aplr = r.getLaneRecordAtLocation(locid);
            if (aplr != null) {
                list.add(aplr);
            }
        }

        Collections.sort(list, new Comparator<AnnualPublicationLaneRecord>() {
            @Override
            public int compare(final AnnualPublicationLaneRecord o1, final AnnualPublicationLaneRecord o2) {
                return Integer.compare(o1.year, o2.year);
            }
        });
        AnnualPublicationLaneRecord[] result = new AnnualPublicationLaneRecord[list.size()];
        if (sortAscending) {
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i);
            }
        } else {
            // Descending copy: with sorted years 2018, 2019 and 2020, i runs 3, 2, 1 and fills
            // slots 0, 1 and 2 with 2020, 2019 and 2018.
            for (int i = result.length; i > 0; i--) {
                result[result.length - i] = list.get(i - 1);
            }
        }

        return result;
    }


    public int size() {
        return _list.size();
    }

    public AnnualPublicationStationRecord getAnnualRec(final int index_not_the_year) {
        return _list.get(index_not_the_year);
    }

    public AnnualPublicationStationRecord getAnnualRecForYear(final int year) {
        return this.yearsIndex.get(year);
    }

    @Override
    public Iterator<AnnualPublicationStationRecord> iterator() {
        return _list.iterator();
    }

    /**
     * Takes points in list order, with the year as x and the overall value as y, one point per
     * stored record; a repeated year therefore contributes two points.
     */
    public Line getLineOfBestFit() {
        double[] xValues = new double[size()];
        double[] yValues = new double[xValues.length];

        for (int i = 0; i < xValues.length; i++) {
            AnnualPublicationStationRecord r = getAnnualRec(i);
            xValues[i] = r.getYear();
            yValues[i] = r.getOverallValue();
        }
        return Line.bestFit(xValues, yValues);
    }

    public void sortByYear(final boolean direction) {
        Collections.sort(_list, new ByYearSorter(direction));
    }

    public static class ByYearSorter implements Comparator<AnnualPublicationStationRecord> {
        private boolean direction;

        public ByYearSorter(final boolean direction) {
            this.direction = direction;
        }

        @Override
        public int compare(final AnnualPublicationStationRecord o1, final AnnualPublicationStationRecord o2) {
            // True sorts ascending by year; false sorts descending.
            return this.direction ? o1.getYear() - o2.getYear() : o2.getYear() - o1.getYear();
        }

    }
}
