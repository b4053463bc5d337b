/*
 * Keeps publication jobs in insertion order alongside a parallel list of their keys, and derives
 * filtered sub-lists, distinct operation types and distinct years from them. Sorting reorders only
 * the job list, so keys() still returns insertion order afterwards.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PublicationJobList implements Iterable<PublicationJob> {
    private List<PublicationJob> data = new ArrayList<PublicationJob>();
    private List<String> keys = new ArrayList<String>();

    public PublicationJob get(final int index) {
        return data.get(index);
    }

    public void add(final PublicationJob value) {
        data.add(value);
        keys.add(value.key);
    }

    @Override
    public Iterator<PublicationJob> iterator() {
        return data.iterator();
    }

    public Iterator<String> keys() {
        return keys.iterator();
    }

    /**
     * PublicationJobComparator sets the order: year first, then time, then key.
     */
    public void sortByDate(final boolean asc) {
        Collections.sort(data, new PublicationJobComparator(asc));
    }

    public Iterator<String> operationTypes() {
        // The result is a set, so each type appears once and in no set order; jobs without a type
        // are skipped.
        HashSet<String> result = new HashSet<String>();
        for (int i = 0; i < data.size(); i++) {
            final PublicationJob job = get(i);
            if (job.operationType != null) {
                result.add(job.operationType);
            }
        }
        return result.iterator();
    }

    public PublicationJobList getOperationType(final String opType) {
        PublicationJobList result = new PublicationJobList();
        for (int i = 0; i < data.size(); i++) {
            final PublicationJob job = get(i);
            // A job whose operation type is null throws inside the test and is skipped; a null
            // opType matches no job.
            try {
                if (job.operationType.equals(opType)) {
                    result.add(job);
                }
            } catch (NullPointerException npe) {
            }
        }
        return result;
    }

    public Iterator<Integer> getYears(final boolean asc) {
        // Collects distinct years in first-seen order and then sorts them. Because contains scans
        // the list, the cost grows with the number of jobs times the number of distinct years.
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (PublicationJob job : data) {
            if (!result.contains(job.getYear())) {
                result.add(job.getYear());
            }
        }
        Collections.sort(result, new YearComparator(asc));
        return result.iterator();
    }

    public PublicationJobList getYear(final int year) {
        PublicationJobList result = new PublicationJobList();
        for (PublicationJob job : data) {
            if (job.getYear() == year) {
                result.add(job);
            }
        }
        return result;
    }

    class YearComparator implements Comparator<Integer> {
        private boolean asc;

        public YearComparator(final boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(final Integer arg0, final Integer arg1) {
            // With asc true, 2018 comes before 2020; with asc false the order is reversed.
            return asc ? arg0 - arg1 : arg1 - arg0;
        }
    }

    class PublicationJobComparator implements Comparator<PublicationJob> {
        private boolean asc;

        public PublicationJobComparator(final boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(final PublicationJob o1, final PublicationJob o2) {
            // Years always sort ascending, whatever asc is; asc only decides the order within one
            // year, first by time and then by key. Example with asc true, same year and times 100
            // and 200: diff is -100, so the first job comes first.
            int result = o1.getYear() - o2.getYear();
            if (result == 0) {
                long diff = asc ? o1.time - o2.time : o2.time - o1.time;
                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }
            }
            if (result != 0) {
                return result;
            }
            // Reached only when years and times are equal, so order is decided by key.
            return asc ? o1.key.compareTo(o2.key) : o2.key.compareTo(o1.key);
        }
    }

}
