/*
 * Holds the criteria for getSegments. accept returns true only when the segment passes every
 * criterion that is set, where -1 or null means the criterion is not set.
 */
package solvedex.gctraffic.segmentcomp;

/**
 * Filter for segment data; use on getSegments
 *
 */
public class SegmentPubComputerSelectDataFilter {

    public int rfc;
    public String regionID;
    public String routeID;
    public boolean addOffsystem;
    public int minAADT;
    public int v_method;

    /**
     * These defaults leave every criterion that accept checks switched off.
     */
    public SegmentPubComputerSelectDataFilter() {
        rfc = -1;
        addOffsystem = true;
        minAADT = -1;
        v_method = -1;
    }

    public boolean accept(GCTrafficSegment s) {
        // Because the test is greater than -1, an rfc of 0 is a real filter.
        if (rfc > -1 && s.getReferencing().getRoadFC() != rfc) {
            return false;
        }
        if (regionID != null && !(regionID.equals(s.getReferencing().getRegionID()))) {
            return false;
        }
        if (routeID != null && !(routeID.equals(s.getReferencing().getRouteID()))) {
            return false;
        }
        // For example, a minAADT of 500 rejects an AADT of 499 and keeps 500.
        if (minAADT > -1) {
            if (s.getVolumeData().getAADT() < minAADT) {
                return false;
            }
        }
        if (v_method > -1) {
            if (s.getProcessData().getVolumeMethod() != v_method) {
                return false;
            }
        }

        return true;
    }
}
