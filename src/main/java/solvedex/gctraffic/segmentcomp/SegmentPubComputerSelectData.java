/*
 * Defines the read side of segment computation: current segments, filtered or with direct class or
 * volume data, histories by year, the most recent history, and volume histories keyed by string.
 */
package solvedex.gctraffic.segmentcomp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface to implement to get segment data
 *
 */
public interface SegmentPubComputerSelectData {

    List<GCTrafficSegment> getSegments(SegmentPubComputerSelectDataFilter filter) throws Exception;

    /**
     * SegmentPubClassComputer passes true here.
     */
    List<GCTrafficSegment> getSegmentsWithDirectClass(boolean removeNonContinuous) throws Exception;

    List<GCTrafficSegment> getSegmentsWithDirectVolume(boolean removeNonContinuous) throws Exception;

    int[] getHistoryYears() throws Exception;

    List<GCTrafficSegment> getHistory(int year) throws Exception;

    /**
     * Called with the previous computation year and the IDs of the direct-class segments.
     */
    List<GCTrafficSegment> getHistoryWithDirectClass(int year, List<String> segmentIDs) throws Exception;

    List<GCTrafficSegment> getHistoryWithClass(int year) throws Exception;

    /**
     * SegmentPubClassComputer passes false here.
     */
    Collection<? extends GCTrafficSegment> getMostRecentSegmentHistory(boolean removeNonContinuous) throws Exception;

    Map<String, List<GCTrafficVolumeData>> getHistoryOfVolumes(SegmentPubComputerSelectDataFilter filter,
            boolean addClassData) throws Exception;

}
