/*
 * Orders a published annual record set by one station field, or returns the set unchanged when no
 * field is given.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PublicationSorter {

    public Iterable<PublishedAnnualRecord> sortByStationProperty(PublishedAnnualRecordSet pubs,
                                                                 StationFieldEnum groupByStationField) {
        if (groupByStationField == null)
            return pubs;
        PublishedAnnualRecordComparator c = new PublishedAnnualRecordComparator(groupByStationField);
        List<PublishedAnnualRecord> list = pubs.asList();

        // Collections.sort is stable, so records whose stations compare equal keep their order
        // from asList.
        Collections.sort(list, c);
        return list;
    }

    private class PublishedAnnualRecordComparator implements Comparator<PublishedAnnualRecord> {
        private StationFieldEnum field;

        private PublishedAnnualRecordComparator(StationFieldEnum field) {
            this.field = field;
        }

        @Override
        public int compare(PublishedAnnualRecord o1, PublishedAnnualRecord o2) {
            // Delegates entirely to the field's own comparison of the two records' stations.
            return this.field.compare(o1.getStation(), o2.getStation());
        }
    }

}
