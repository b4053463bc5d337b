package solvedex.gctraffic.segmentcomp;

/**
 * A segment with directly counted class data this year, and its class data of the previous year
 * when known.
 */
public class ComputeClassChangeResultItem {

    /**
     * The fields are public and final, so readers get them directly. Only the history fields
     * change after construction.
     */
    public final GCTrafficSegmentReferencing referencing;
    public final GCTrafficSegmentImplDefault.GCTrafficSegmentProcessDataImplDefault processing
        = new GCTrafficSegmentImplDefault.GCTrafficSegmentProcessDataImplDefault();
    public final int currentAADT;
    public final GCTrafficClassData current_vehicle_summaries;
    /**
     * Stays 0 until setHistory is called.
     */
    public int historyAADT;
    /** null until a history is set */
    public GCTrafficClassData history_vehicle_summaries;

    public ComputeClassChangeResultItem(GCTrafficSegment current) {
        this.referencing = current.getReferencing();
        this.processing.copyFrom(current.getProcessData());
        this.currentAADT = current.getVolumeData().getAADT();
        this.current_vehicle_summaries = current.getClassData();
    }

    public void setHistory(GCTrafficSegment history) {
        historyAADT = history.getVolumeData().getAADT();
        history_vehicle_summaries = history.getClassData();
    }

    public boolean hasHistory() {
        // A history without class data counts as no history, so its AADT alone never makes the
        // item usable for class changes.
        return history_vehicle_summaries != null && history_vehicle_summaries.hasClassData();
    }

    /**
     * @return the change of the class's share since the previous year as a fraction of that
     *         share, e.g. 0.1 for 10.0% becoming 11.0%; 0 without history or a previous share
     */
    public double getChangeFraction(int classID) {
        if (!hasHistory()) {
            return 0;
        }
        double previous = history_vehicle_summaries.getClassPct(classID);
        // A previous share of 0 would divide by zero. Such a class counts as unchanged.
        if (previous <= 0) {
            return 0;
        }
        // For example, 11.0 / 10.0 - 1 = 0.1.
        return current_vehicle_summaries.getClassPct(classID) / previous - 1;
    }
}
