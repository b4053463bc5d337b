package com.wellalin.traffic.sectioncomp.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import org.junit.jupiter.api.Test;

/**
 * The segment finder console command: which segments of a route cover a requested range.
 */
class SegmentFinderTest {

    @Test
    void aSegmentLyingWithinTheRangeIsACandidate() {
        SegmentFinder.LRSDFOQuery qry = new SegmentFinder.LRSDFOQuery();
        // Distances are given as text, as typed at the console.
        qry.startdfo = new SegmentFinder.DistanceInput("2");
        qry.enddfo = new SegmentFinder.DistanceInput("8");

        // The segment runs from 3 to 5, wholly within the queried 2 to 8.
        assertTrue(qry.isInside(new SectionAnnualStats("R1", null, 3, 5)));
    }
}
