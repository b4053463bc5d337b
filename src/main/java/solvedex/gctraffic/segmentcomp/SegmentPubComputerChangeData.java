/*
 * Defines the write side of segment computation. Each method takes the records or values to save,
 * along with a ComputationProgressMeter, and may throw any Exception. Every method except
 * storeSegmentProcessData returns an int.
 */
package solvedex.gctraffic.segmentcomp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface to implement to save segment data
 *
 */
public interface SegmentPubComputerChangeData {

    void storeSegmentProcessData(Map<String, GCTrafficSegmentProcessData> dataMap, ComputationProgressMeter meter) throws Exception;

    int storeSegmentReferences(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception;

    int updateSegmentAADT(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception;

    int updateSegmentGrowth(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception;

    int updateSegmentAADT_Growth(Collection<? extends GCTrafficSegment> segments,
            ComputationProgressMeter meter) throws Exception;

    /**
     * This overload takes a single growth value and two arrays of analysis codes instead of a
     * segment collection.
     */
    int updateSegmentGrowth(double g, GCAnalysisCode[] currents, GCAnalysisCode[] replacePS, ComputationProgressMeter meter) throws Exception;

    int updateSegmentKD(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception;

    int updateSegmentFutureValue(Collection<FutureValueRec> futureValues, ComputationProgressMeter meter) throws Exception;

    /**
     * SegmentPubClassComputer passes only the segments it computed, each with copied references,
     * class data and a CMethod code; the collection may be empty.
     */
    int updateSegmentClass(Collection<? extends GCTrafficSegment> segments, ComputationProgressMeter meter) throws Exception;

    int storeHistories(List<GCTrafficSegment> histories, ComputationProgressMeter meter) throws Exception;

}
