/*
 * Fills in class values for segments that have no direct class data. It first puts the current
 * direct-class segments, and their history for the previous computation year, into the result.
 * Only when a change target is given does it go on: for each current segment not already in the
 * direct set, it tries the ClassComputationAlg strategies in declaration order and keeps the first
 * one that succeeds. The filled segments are then written in one batch through updateSegmentClass.
 * HistoryReceiver supplies the most recent history with class data, keyed by client segment ID,
 * and methodsUsed counts how often each strategy was used.
 */
package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Update the classes from the direct and computed values
 *
 */
public class SegmentPubClassComputer {

    public SegmentPubClassComputer() {
    }

    /**
     * Returns the result even when change is null; in that case it only gathers direct segments
     * and their histories and stores nothing. Exceptions from select or change are not caught
     * here.
     */
    public ProcessClassResultInformation getClassChangeFactors(GCSegmentComputationServiceInputs inputs,
            SegmentPubComputerSelectData select, SegmentPubComputerChangeData change, MathAndCodes mathAndCodes,
            ComputationalContext context) throws Exception {
        ProcessClassResultInformation result = new ProcessClassResultInformation();

        // Current direct segments are fetched with removeNonContinuous true, while the recent
        // history further down is fetched with false.
        boolean removeNonContinuous = true;
        List<GCTrafficSegment> segments = select.getSegmentsWithDirectClass(removeNonContinuous);
        for (GCTrafficSegment segment : segments) {
            result.classResult.addCurrentDirect(segment);
        }

        // These IDs limit the history lookup to the direct-class segments just added to the
        // result.
        ArrayList<String> segmentIDs = new ArrayList<>();
        for (GCTrafficSegment segment : segments) {
            segmentIDs.add(segment.getReferencing().getClientSegmentID());
        }

        // Only history for the previous computation year is requested, so each strategy's
        // last-year comparison works from that same year.
        List<GCTrafficSegment> directClassHistories = select.getHistoryWithDirectClass(inputs.getPreviousComputationYear(),
                segmentIDs);
        result.classResult.addDirectClassHistories(directClassHistories);

        // A null change skips the whole compute-and-store pass.
        if (change != null) {
            context.meter.action("Select all current segments");
            SegmentPubComputerSelectDataFilter filter = new SegmentPubComputerSelectDataFilter();
            // A new filter has rfc, minAADT and v_method at -1 and null region and route, so its
            // accept test rejects no segment.
            List<GCTrafficSegment> allSegments = select.getSegments(filter);

            context.meter.action("Select recent history");
            Collection<? extends GCTrafficSegment> mostRecentSegmentHistory = select.getMostRecentSegmentHistory(false);

            // The receiver keeps one history entry per client segment ID, and only entries that
            // have class data.
            HistoryReceiver hr = new HistoryReceiver();
            hr.receive(mostRecentSegmentHistory);

            context.meter.action("Compute segment class values");
            List<GCTrafficSegment> updateSegments = new ArrayList<>();
            for (GCTrafficSegment s : allSegments) {

                // Segments with direct class data keep their measured values; only segments
                // missing from the direct set are computed.
                ComputeClassChangeResultItem existing = result.classResult.getDirectSegment(s.getReferencing().getClientSegmentID());
                if (existing == null) {

                    // A fresh segment using the class data scheme is filled instead of changing s;
                    // copyRefs carries over the references so the stored row can be matched to its
                    // segment.
                    GCTrafficSegmentImplDefault newSeg = new GCTrafficSegmentImplDefault(mathAndCodes.getClassDataScheme());
                    newSeg.copyRefs(s);

                    boolean didApply = false;
                    // values() follows declaration order: region_rfc_average_change,
                    // roll_last_known_history, rfc_average_change, rfc_average. The break keeps
                    // the first strategy that returns true, so a later strategy never overwrites
                    // an earlier one.
                    for (ClassComputationAlg ccalg : ClassComputationAlg.values()) {
                        didApply = ccalg.compute(s, newSeg, inputs, hr, result.classResult);
                        if (didApply) {
                            newSeg.processing.setCMethod(mathAndCodes.getCodeValue(ccalg.cmethod_code));
                            updateSegments.add(newSeg);
                            // Slot 0 counts failures, so each strategy is counted at ordinal + 1;
                            // for example, roll_last_known_history (ordinal 1) goes to slot 2. The
                            // array therefore needs at least five slots.
                            result.methodsUsed[ccalg.ordinal() + 1]++;
                            break;
                        }
                    }
                    // A segment that no strategy could fill is counted but is not added to
                    // updateSegments, so nothing is stored for it.
                    if (!didApply) {
                        result.methodsUsed[0] ++;
                    }

                }

            }

            context.meter.action("Store segment class values");
            // Only computed segments are passed on, and the list may be empty.
            change.updateSegmentClass(updateSegments, context.meter);
        }

        return result;
    }

    /**
     * Each strategy is gated by its own flag in inputs.classData and then attempts its work. A
     * false result, whether from a disabled flag or from missing data, sends the caller on to the
     * next strategy.
     */
    public enum ClassComputationAlg {
        region_rfc_average_change(GCAnalysisCode.RegionRFC, "Use region/RFC average change and apply to last year's value") {
            @Override
            public boolean canCompute(GCSegmentComputationServiceInputs.ClassDataInputs inputs) {
                return inputs.use_region_rfc_average_change;
            }

            @Override
            public boolean doCompute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                    GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult) {
                // Returns null unless the stored most recent history is exactly from the previous
                // computation year; older history falls through to later strategies.
                GCTrafficClassData lastYearValue = hr.getLastYear(s.getReferencing().getClientSegmentID(),
                        inputs.getPreviousComputationYear());
                if (lastYearValue == null) {
                    return false;
                }
                // Looks up the change items that match both the segment's region and its road
                // functional class; applyTo's own result decides whether the strategy succeeded.
                ComputeClassChangeResultItemList matchedData = classResult.getByRegionRFC(s.getReferencing().getRegionID(),
                        s.getReferencing().getRoadFC());
                if (matchedData == null) {
                    return false;
                }
                return matchedData.applyTo(lastYearValue, newSeg.classSystemData);
            }
        },
        roll_last_known_history(GCAnalysisCode.SegmentHistory, "Use last known history") {
            @Override
            public boolean canCompute(GCSegmentComputationServiceInputs.ClassDataInputs inputs) {
                return inputs.use_roll_last_known_history;
            }

            @Override
            public boolean doCompute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                    GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult) {
                // Unlike getLastYear, this takes the latest history with class data whatever its
                // year.
                GCTrafficClassData lastKnownValue = hr.getSegment(s.getReferencing().getClientSegmentID());
                if (lastKnownValue == null) {
                    return false;
                }
                // The last known values are copied as they are, with no change factor applied.
                newSeg.classSystemData.copyFrom(lastKnownValue);
                return true;
            }
        },
        rfc_average_change(GCAnalysisCode.RFCChange, "Use RFC average change and apply to last year's value") {
            @Override
            public boolean canCompute(GCSegmentComputationServiceInputs.ClassDataInputs inputs) {
                return inputs.use_rfc_average_change;
            }

            @Override
            public boolean doCompute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                    GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult) {
                GCTrafficClassData lastYearValue = hr.getLastYear(s.getReferencing().getClientSegmentID(),
                        inputs.getPreviousComputationYear());
                if (lastYearValue == null) {
                    return false;
                }
                // Same as the region version, but matched on road functional class alone, so it
                // can succeed where no region and class match exists.
                ComputeClassChangeResultItemList matchedData = classResult.getByRFC(s.getReferencing().getRoadFC());
                if (matchedData == null) {
                    return false;
                }
                return matchedData.applyTo(lastYearValue, newSeg.classSystemData);
            }
        },
        rfc_average(GCAnalysisCode.RFCAverageSegments, "Apply RFC average") {
            @Override
            public boolean canCompute(GCSegmentComputationServiceInputs.ClassDataInputs inputs) {
                return inputs.use_rfc_average;
            }

            @Override
            public boolean doCompute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                    GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult) {
                // The final fallback copies the class average for the road functional class, with
                // no history needed.
                GCTrafficClassData rfcAvg = classResult.getAvgClassData(s.getReferencing().getRoadFC());
                if (rfcAvg == null) {
                    return false;
                }
                newSeg.classSystemData.copyFrom(rfcAvg);
                return true;
            }
        };

        /**
         * Turned into a code value through mathAndCodes and stored as the CMethod of each segment
         * this strategy fills.
         */
        public final GCAnalysisCode cmethod_code;
        public final String description;

        public abstract boolean canCompute(GCSegmentComputationServiceInputs.ClassDataInputs inputs);

        public abstract boolean doCompute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult);

        /**
         * canCompute is checked first, so doCompute never runs when the strategy's flag is off.
         */
        public final boolean compute(GCTrafficSegment s, GCTrafficSegmentImplDefault newSeg,
                GCSegmentComputationServiceInputs inputs, HistoryReceiver hr, ComputeClassResult classResult) {
            if (!canCompute(inputs.classData)) {
                return false;
            }
            return doCompute(s, newSeg, inputs, hr, classResult);
        }

        ClassComputationAlg(GCAnalysisCode code, String text) {
            this.cmethod_code = code;
            this.description = text;
        }
    }

    class HistoryReceiver {

        final HashMap<String, GCTrafficSegment> segments = new HashMap<>();

        /**
         * If the collection holds several entries for one ID, the last one put replaces the
         * earlier ones.
         */
        public void receive(Collection<? extends GCTrafficSegment> anyRecent) {
            for (GCTrafficSegment segment : anyRecent) {
                if (segment.getClassData().hasClassData()) {
                    segments.put(segment.getReferencing().getClientSegmentID(), segment);
                }
            }
        }

        /**
         * Returns null when the ID is unknown or when the stored year differs; for example, with
         * lastYear 10, a stored year of 9 gives null.
         */
        public GCTrafficClassData getLastYear(String clientSegmentID, int lastYear) {

            GCTrafficSegment result = segments.get(clientSegmentID);
            if (result == null) {
                return null;
            }
            if (result.getYear() == lastYear) {
                return result.getClassData();
            }
            return null;

        }

        public GCTrafficClassData getSegment(String clientSegmentID) {
            GCTrafficSegment result = segments.get(clientSegmentID);
            if (result != null) {
                return result.getClassData();
            }
            return null;
        }
    }

}
