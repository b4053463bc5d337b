package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;

/**
 * Segments with class data in two years, grouped for averaging their class changes.
 */
public class ComputeClassChangeResultItemList extends ArrayList<ComputeClassChangeResultItem> {

    private static final long serialVersionUID = 1L;

    /**
     * @return the mean change fraction of the class over the items; 0 for no items
     */
    public double getAvgChangeFraction(int classID) {
        // Avoids 0 / 0 on an empty list.
        if (isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (ComputeClassChangeResultItem item : this) {
            // Items without history add 0 but still count in size(), so they pull the mean toward
            // no change.
            sum += item.getChangeFraction(classID);
        }
        return sum / size();
    }

    /**
     * Sets the target to last year's class shares changed by the average change of each class,
     * then scaled so the shares add up to last year's total.
     *
     * @return false, leaving the target as it was, when there are no items or last year has no
     *         class data
     */
    public boolean applyTo(GCTrafficClassData lastYear, GCTrafficSegmentImplDefault.ClassSystemDataImplDefault target) {
        if (isEmpty() || lastYear == null || !lastYear.hasClassData()) {
            return false;
        }
        int maxClassID = lastYear.getScheme().maxClassID;
        double[] pct = new double[maxClassID];
        double[] peak = new double[maxClassID];
        double lastTotal = 0;
        double newTotal = 0;
        for (int classID = 1; classID <= maxClassID; classID++) {
            // Floored at 0, so an average drop of more than 100% gives a share of 0 rather than a
            // negative share. For example, -1.2 gives factor 0.
            double factor = Math.max(0, 1 + getAvgChangeFraction(classID));
            pct[classID - 1] = lastYear.getClassPct(classID) * factor;
            peak[classID - 1] = lastYear.getClassPeakPct(classID) * factor;
            lastTotal += lastYear.getClassPct(classID);
            newTotal += pct[classID - 1];
        }
        // When every share is 0 there is nothing to scale. The target has not been touched yet.
        if (newTotal <= 0) {
            return false;
        }
        // For example, last total 100 and new total 110 give scale 0.909, so the new shares add
        // back up to 100.
        double scale = lastTotal / newTotal;
        // Copied before the loop so that everything but the shares comes from last year. The loop
        // then overwrites the shares.
        target.copyFrom(lastYear);
        for (int classID = 1; classID <= maxClassID; classID++) {
            target.setPct(classID, pct[classID - 1] * scale);
            // Peak shares take the change factor but not the scale.
            target.setPctPeak(classID, peak[classID - 1]);
        }
        return true;
    }
}
