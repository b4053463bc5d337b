package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;
import java.util.List;

/**
 * The future values computed for the segments, one record per segment, from a computation year.
 */
public class ComputeFutureValueResult {

    public final int year;

    /**
     * Empty until the caller adds the records.
     */
    public final List<FutureValueRec> fvrecs = new ArrayList<>();

    public ComputeFutureValueResult(int year) {
        this.year = year;
    }
}
