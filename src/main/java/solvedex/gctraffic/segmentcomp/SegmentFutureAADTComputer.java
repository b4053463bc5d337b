package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * computes future aadt values from volume history data
 */
public class SegmentFutureAADTComputer {
    /**
     * fetches the volume history of the selected segments and computes a future value per segment
     * 
     * @param inputs inputs to this service from client
     * @param select a wrapper around data service calls based on criteria
     * @param mathAndCodes some services
     * @param context some services
     * 
     * @return a result with an entry per segment
     */
    public ComputeFutureValueResult computeFutureAADT(GCSegmentComputationServiceInputs inputs, SegmentPubComputerSelectData select,
            MathAndCodes mathAndCodes, ComputationalContext context) throws Exception {
        SegmentPubComputerSelectDataFilter filter = new SegmentPubComputerSelectDataFilter();
        // Volume history grouped by segment ID.
        Map<String,List<GCTrafficVolumeData>> volumes = select.getHistoryOfVolumes(filter,true);

        ComputeFutureValueResult result = new ComputeFutureValueResult(inputs.computationYear);

        // sort for determinism
        ArrayList<String> segmentids_sorted = new ArrayList<>();
        segmentids_sorted.addAll(volumes.keySet());
        Collections.sort(segmentids_sorted);
        for (String segID : segmentids_sorted) {
            List<GCTrafficVolumeData> vols = volumes.get(segID);
            FutureValueRec fvr = computeFutureValueRec(inputs, segID, vols, mathAndCodes);
            if (fvr != null) result.fvrecs.add(fvr);
        }
        
        // sort by id to make testing deterministic
        Collections.sort(result.fvrecs);
        
        return result;
        
    }

    
    /**
     * Returns null when a segment has fewer than two history records or when the math service
     * declines to compute.
     */
    private FutureValueRec computeFutureValueRec(
        GCSegmentComputationServiceInputs inputs,
        String segmentID,
        List<GCTrafficVolumeData> values,
        MathAndCodes mathAndCodes
    ) {
        
        if (values.size() < 2) return null;
        FutureValueRec result = new FutureValueRec(segmentID);

        result.records = values.size();
        
        
        // The pairs are gathered and sorted by year so that the parallel arrays sent on run oldest
        // first.
        ArrayList<YearAADT> years_aadt = new ArrayList<>();
        for (GCTrafficVolumeData vol : values) {
            years_aadt.add(new YearAADT(vol));
        }
        
        Collections.sort(years_aadt);
        int[] years = new int[years_aadt.size()]; double[] aadt = new double[years_aadt.size()];
        // AADT comes from getAADT and is already truncated to an int.
        for (int i=0;i<years_aadt.size();i++) { years[i] = years_aadt.get(i).year; aadt[i] = years_aadt.get(i).aadt; }
        
        boolean computed = mathAndCodes.calculateFutureValue(
            years, aadt,
            inputs.computationYear, 
            inputs.futureValueData.futureYears,
            inputs.futureValueData.minAPR,
            inputs.futureValueData.maxAPR,
            inputs.futureValueData.algorithm,
            result);
        
        return computed ? result : null;
    }
    
    class YearAADT implements Comparable<YearAADT> {
        int year;
        double aadt;
        public YearAADT(GCTrafficVolumeData vol) {
            this.year = vol.getYear();
            this.aadt = vol.getAADT();
        }
        
        /**
         * Subtracting years is safe from overflow for realistic calendar years. Records with the
         * same year keep their list order because the sort is stable.
         */
        public int compareTo(YearAADT o) { return this.year - o.year; }
    }

    

}
