package solvedex.gctraffic.segmentcomp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Average volume growth, K30 and D30 of the segments with direct volume: systemwide, and by region
 * and route, by region and RFC, by RFC and by region. The maps hold only groups with enough
 * observations; region keys are upper-cased, joined keys are "REGION_ROUTE" and "REGION_RFC".
 */
public class ComputeGrowthResult {

    public final ComputeGrowthResultItem systemwide = new ComputeGrowthResultItem();

    /**
     * TreeMaps keep keys sorted, which fixes the row order of the string outputs.
     */
    public final Map<String, GKD> _regionid_route = new TreeMap<>();
    public final Map<String, GKD> _regionid_rfc = new TreeMap<>();
    public final Map<Integer, GKD> _rfc = new TreeMap<>();
    public final Map<String, GKD> _regionid = new TreeMap<>();

    /**
     * Growth as a fraction per year, K30 and D30 as fractions; 0 when not known.
     */
    public static class GKD {
        public double growth;
        public double K;
        public double D;

        @Override
        public String toString() {
            return "G=" + growth + " K=" + K + " D=" + D;
        }
    }

    /**
     * Sums growth, and K and D where known, over a group of segments.
     */
    public static class ComputeGrowthResultItem {
        /** the number of growth values added */
        public int countGK;
        private double sumGrowth;
        /**
         * Counted apart from growth because K and D may be missing where growth is known.
         */
        private int countKD;
        private double sumK;
        private double sumD;

        public ComputeGrowthResultItem() {
        }

        /**
         * Starts a group with a first growth value, without K and D.
         */
        public ComputeGrowthResultItem(double growth) {
            addGrowth(growth);
        }

        /**
         * Adds the growth of the data when it has one, and its K30 and D30 when both are positive.
         */
        public void addGKD(GCTrafficVolumeData v) {
            addGrowth(v.getAADTChange());
            // Both must be positive. A segment with only one of them adds to neither sum.
            if (v.getK30() > 0 && v.getD30() > 0) {
                countKD++;
                sumK += v.getK30();
                sumD += v.getD30();
            }
        }

        private void addGrowth(double growth) {
            // NaN marks a missing growth. Adding it would make the sum NaN.
            if (!Double.isNaN(growth)) {
                countGK++;
                sumGrowth += growth;
            }
        }

        /**
         * @return the mean growth, K and D; each 0 when nothing was added for it
         */
        public GKD getAverageGKD() {
            GKD result = new GKD();
            // Left at 0 when nothing was added, instead of the NaN of 0 / 0.
            if (countGK > 0) {
                result.growth = sumGrowth / countGK;
            }
            if (countKD > 0) {
                result.K = sumK / countKD;
                result.D = sumD / countKD;
            }
            return result;
        }

        /**
         * @return the mean growth, K and D of the segments' volume data
         */
        public static GKD getAverageGKD(Iterable<? extends GCTrafficSegment> segments) {
            ComputeGrowthResultItem total = new ComputeGrowthResultItem();
            for (GCTrafficSegment s : segments) {
                total.addGKD(s.getVolumeData());
            }
            return total.getAverageGKD();
        }
    }

    /**
     * @return one row per region: the region, its average growth, then the growth of each RFC
     *         from 0 to numberOfRFCs - 1; growth in percent, null where there is none
     */
    public List<String[]> toRFCGrowthStrings(int numberOfRFCs) {
        TreeMap<String, String[]> rows = new TreeMap<>();
        for (Map.Entry<String, GKD> e : _regionid.entrySet()) {
            // Column 1 holds the region average; the RFC columns start at 2.
            row(rows, e.getKey(), numberOfRFCs)[1] = toPct(e.getValue());
        }
        for (Map.Entry<String, GKD> e : _regionid_rfc.entrySet()) {
            // lastIndexOf is used so a region containing '_' still splits at the RFC. "A_B_3"
            // gives region "A_B" and RFC 3.
            int sep = e.getKey().lastIndexOf('_');
            int rfc = Integer.parseInt(e.getKey().substring(sep + 1));
            // RFCs without a column are dropped.
            if (rfc >= 0 && rfc < numberOfRFCs) {
                // A region with RFC values but no overall average still gets a row, with null in
                // column 1.
                row(rows, e.getKey().substring(0, sep), numberOfRFCs)[2 + rfc] = toPct(e.getValue());
            }
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * @return the regions that have an average, in order
     */
    public List<String> toRegionIDs() {
        return new ArrayList<>(_regionid.keySet());
    }

    /**
     * @return one row per route of the region: the route and its average growth in percent
     */
    public List<String[]> toRoutesInRegionGrowthStrings(String regionID) {
        // The trailing "_" keeps region "R1" from matching keys of region "R10".
        String prefix = regionID.toUpperCase() + "_";
        List<String[]> result = new ArrayList<>();
        for (Map.Entry<String, GKD> e : _regionid_route.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                result.add(new String[] { e.getKey().substring(prefix.length()), toPct(e.getValue()) });
            }
        }
        return result;
    }

    private static String[] row(Map<String, String[]> rows, String regionID, int numberOfRFCs) {
        String[] result = rows.get(regionID);
        if (result == null) {
            result = new String[2 + numberOfRFCs];
            result[0] = regionID;
            rows.put(regionID, result);
        }
        return result;
    }

    private static String toPct(GKD gkd) {
        // For example, growth 0.0234 gives "2.340".
        return new DecimalFormat("0.000").format(100 * gkd.growth);
    }
}
