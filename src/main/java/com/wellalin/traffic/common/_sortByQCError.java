/*
 * Maps a QA issue to 1 and no issue to 0. The difference, 1, -1 or 0, places files with issues
 * after those without.
 */
package com.wellalin.traffic.common;

class _sortByQCError extends _trafficDataFileSorter {

    public _sortByQCError(boolean direction) {
        super(direction);
    }

    @Override
    protected int doCompare(TrafficDataFile a, TrafficDataFile b) {
        int ai = a.hasQAIssue() ? 1 : 0;
        int bi = b.hasQAIssue() ? 1 : 0;
        return ai - bi;
    }
}
