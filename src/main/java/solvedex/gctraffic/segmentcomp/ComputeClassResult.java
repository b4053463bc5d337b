package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The segments with direct class data this year, keyed by client segment ID, with their class data
 * of the previous year, and the class changes and averages derived from them by RFC and region.
 */
public class ComputeClassResult {

    /**
     * Insertion order is kept, so withHistory() lists items in the order they were added.
     */
    public final Map<String, ComputeClassChangeResultItem> allDirect = new LinkedHashMap<>();

    private final Map<String, GCTrafficSegment> directSegments = new LinkedHashMap<>();

    /**
     * Segments with history grouped by "RFC" and by "REGION|RFC"; built on first use after a change.
     */
    private Map<String, ComputeClassChangeResultItemList> groups;

    /**
     * Average class data by RFC, filled on first use after a change.
     */
    private final Map<Integer, GCTrafficClassData> averages = new HashMap<>();

    public void addCurrentDirect(GCTrafficSegment segment) {
        String ID = segment.getReferencing().getClientSegmentID();
        // A second segment with the same client segment ID replaces the first.
        allDirect.put(ID, new ComputeClassChangeResultItem(segment));
        directSegments.put(ID, segment);
        // Both caches depend on the direct segments, so both are dropped.
        groups = null;
        averages.clear();
    }

    /**
     * Attaches each history to the direct segment with its client segment ID; histories of other
     * segments are ignored.
     */
    public void addDirectClassHistories(Collection<? extends GCTrafficSegment> histories) {
        for (GCTrafficSegment h : histories) {
            // A later history with the same ID replaces an earlier one, because setHistory
            // overwrites.
            ComputeClassChangeResultItem item = allDirect.get(h.getReferencing().getClientSegmentID());
            if (item != null) {
                item.setHistory(h);
            }
        }
        // Histories change which items count as having history. The averages use only this year's
        // data, so they stay.
        groups = null;
    }

    /**
     * @return the direct segment, null when the segment has no direct class data
     */
    public ComputeClassChangeResultItem getDirectSegment(String clientSegmentID) {
        return allDirect.get(clientSegmentID);
    }

    /**
     * @return the direct segments that have class data of the previous year
     */
    public List<ComputeClassChangeResultItem> withHistory() {
        List<ComputeClassChangeResultItem> result = new ArrayList<>();
        for (ComputeClassChangeResultItem item : allDirect.values()) {
            if (item.hasHistory()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @return the RFCs of the segments with history, in order
     */
    public Collection<Integer> getWithHistoryRFC() {
        // Sorted ascending, each RFC once.
        TreeSet<Integer> result = new TreeSet<>();
        for (ComputeClassChangeResultItem item : withHistory()) {
            result.add(item.referencing.getRoadFC());
        }
        return result;
    }

    /**
     * @return the segments with history of the RFC, null when there are none
     */
    public ComputeClassChangeResultItemList getByRFC(int rfc) {
        return select(null, rfc);
    }

    /**
     * @return the segments with history of the region (case ignored) and RFC, null when there
     *         are none
     */
    public ComputeClassChangeResultItemList getByRegionRFC(String regionID, int rfc) {
        // A null region would select the RFC-only group, so it is refused here.
        if (regionID == null) {
            return null;
        }
        return select(regionID, rfc);
    }

    /**
     * @return the average of this year's class data of the direct segments of the RFC, null when
     *         there are none
     */
    public GCTrafficClassData getAvgClassData(int rfc) {
        // containsKey is used rather than a null check, so a null average (no data) is cached too
        // and not recomputed.
        if (!averages.containsKey(rfc)) {
            averages.put(rfc, computeAvgClassData(rfc));
        }
        return averages.get(rfc);
    }

    private GCTrafficClassData computeAvgClassData(int rfc) {
        List<GCTrafficClassData> data = new ArrayList<>();
        for (GCTrafficSegment s : directSegments.values()) {
            // Segments without class data are left out so they don't dilute the average.
            if (s.getReferencing().getRoadFC() == rfc && s.getClassData().hasClassData()) {
                data.add(s.getClassData());
            }
        }
        if (data.isEmpty()) {
            return null;
        }
        return GCTrafficSegmentImplDefault.ClassSystemDataImplDefault.createAsAverage(data);
    }

    private ComputeClassChangeResultItemList select(String regionID, int rfc) {
        if (groups == null) {
            groups = new HashMap<>();
            for (ComputeClassChangeResultItem item : withHistory()) {
                int itemRFC = item.referencing.getRoadFC();
                // Keys are the RFC alone, e.g. "3", or region and RFC, e.g. "R1|3". Items without
                // a region go only into the RFC group.
                groups.computeIfAbsent(Integer.toString(itemRFC), k -> new ComputeClassChangeResultItemList()).add(item);
                if (item.referencing.getRegionID() != null) {
                    groups.computeIfAbsent(item.referencing.getRegionID().toUpperCase() + "|" + itemRFC,
                            k -> new ComputeClassChangeResultItemList()).add(item);
                }
            }
        }
        // The region is upper-cased to match the keys built above; this is what makes the lookup
        // ignore case.
        return groups.get(regionID == null ? Integer.toString(rfc) : regionID.toUpperCase() + "|" + rfc);
    }
}
