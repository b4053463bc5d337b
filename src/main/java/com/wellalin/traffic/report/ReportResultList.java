package com.wellalin.traffic.report;

import java.util.ArrayList;

/**
 * The results of one report, one per stream, in the order they were added.
 */
public class ReportResultList extends ArrayList<ReportResult> {
    private static final long serialVersionUID = 1L;

    /**
     * Appends every result of the other list, in its order.
     */
    public boolean add(ReportResultList results) {
        // This overloads add rather than overriding it. A ReportResultList argument picks this
        // method and adds its elements, not the list itself.
        return addAll(results);
    }

    /**
     * Removes every result that is in the other list.
     */
    public boolean remove(ReportResultList results) {
        // This overloads remove(Object): a ReportResultList argument removes every element equal
        // to one in it, all occurrences.
        return removeAll(results);
    }

}
