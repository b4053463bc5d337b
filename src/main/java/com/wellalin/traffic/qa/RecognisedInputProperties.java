/*
 * Turns a Properties bag of QA observations into typed counts and totals. Every read goes through
 * getInt, getLong or getDouble, which give 0 when a key is missing or its value does not parse, so
 * no getter throws for absent data. The per-rule failure counts come from the matching FileQCRule
 * constant, which reads the same properties. Totals that serve as divisors (hours, vehicles,
 * stored vehicles) replace 0 with 1.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

import java.util.Properties;

/**
 * Reads QA observation values from properties.
 */
class RecognisedInputProperties
{
    private final Properties m_Props;

    public RecognisedInputProperties(Properties props) throws Exception
    {
        m_Props = props;
    }

    /**
     * A zero or absent tally count is reported as 1, so the result can divide other counts without
     * dividing by zero. A true count of 1 and no data therefore look the same.
     */
    public double numberHours() {
        double result = getDouble("numtlys");
        if (result == 0) result = 1;
        return result;
    }
    public int timeSeqTly() { return getInt("qa.obs.timeseqtly"); }
    
    /**
     * Index 0 holds day 1 and index 6 holds day 7. Each key is built by QaDiagnoser, and a day
     * whose read fails keeps 0.
     */
    public int[] numberPeakHourPerDOW()
    {
        int[] result = new int[7];
        for (int dow = 1; dow < 8; dow++) {
            try {
                result[dow -1] = getInt(QaDiagnoser.PEAK_HOURS_VOL_TLY(dow));
            } catch (Exception ex) {
                // ignore invalid entries
            }
        }
        return result;
    }
    
    /**
     * Uses the same day-to-index layout as numberPeakHourPerDOW but reads the peak-hour keys
     * instead of the volume keys.
     */
    public int[] peakHourDOW() {
        int[] result = new int[7];
        for (int dow = 1; dow < 8; dow++) {
            try {
                result[dow -1] = getInt(QaDiagnoser.PEAK_HOURS_TLY(dow));
            } catch (Exception ex) {
                // ignore invalid entries
            }
        }
        return result;
    }
    public int peakHourRangeMin() { return getInt("qa.obs.phmin"); }
    public int peakHourRangeMax() { return getInt("qa.obs.phmax"); }
    
    public long longestGap() {
        return getLong("qa.obs.tlylongestgap");
    }
    
    public int overlappingRecords() {
        return getInt("qa.obs.overlap");
    }
    public int timeBoundsTly() {
        return getInt("qa.obs.timeboundstly");
    }
          
    public int numberOverSpeedThreshTly() {
        return getInt("qa.obs.overspeedthreshtly");
    }
    public int numberUnderSpeedThreshTly() {
        return getInt("qa.obs.underspeedthreshtly");
    }
   
    /**
     * A null property fails on toString with a NullPointerException, and a non-integer value fails
     * to parse; both are caught. So 0 means absent, malformed or truly zero.
     */
    private int getInt(String key) {
        try {
            return Integer.parseInt(m_Props.getProperty(key).toString());
        } catch (Exception ex) {
            return 0;
        }
    }
    private long getLong(String key) {
        try {
            return Long.parseLong(m_Props.getProperty(key).toString());
        } catch (Exception ex) {
            return 0;
        }
    }
    private double getDouble(String key) {
        try {
            return Double.parseDouble(m_Props.getProperty(key).toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /********************************************* Vehicle QC values **************************************************/
    
    public double numberVehicles() {
        // As in numberHours, 0 becomes 1, so for a station with no vehicles a per-vehicle fraction
        // equals the raw failure count.
        double result = getDouble("numvehs");
        if (result == 0) result = 1;
        return result;
    }

    /**
     *
     * @return the number of records in the database (1 if none are recorded).
     */
    public double storedVehicles() {
        double result = getDouble("numdbvehs");
        if (result == 0) result = 1;
        return result;
    }
    
    public int timeBoundsVeh() {
        return getInt("qa.obs.timebounds");
    }
    
    public int numberUnderGroupMassThresh() {
        // Failure counts for the file rules are worked out by each FileQCRule constant from these
        // properties, not read from a fixed key here.
        return FileQCRule.UNDERGROUPMASS.numberOfFailures(m_Props);
    }
    public int numberOverGroupMassThresh() {
        return FileQCRule.OVERGROUPMASS.numberOfFailures(m_Props);
    }
    
    public int numberUnderSpeedThresh() {
        return FileQCRule.UNDERSPEED.numberOfFailures(m_Props);
    }
    public int numberOverSpeedThresh() {
        return FileQCRule.OVERSPEED.numberOfFailures(m_Props);
    }

    
    public int numberUnderAxleLengthThresh() {
        return FileQCRule.UNDERAXLELENGTH.numberOfFailures(m_Props);
    }
    public int numberOverAxleLengthThresh() {
        return FileQCRule.OVERAXLELENGTH.numberOfFailures(m_Props);
    }
    public int numberMinAxles() {
        return FileQCRule.MINAXLE.numberOfFailures(m_Props);
    }
    public int numberMaxAxles() {
        return FileQCRule.MAXAXLE.numberOfFailures(m_Props);
    }


    public int timeSeqVeh() {
        return FileQCRule.TIMESEQUENCE.numberOfFailures(m_Props);
    }

    public int numberConcat() {
        return FileQCRule.CONCAT.numberOfFailures(m_Props);
    }
    public int numberDeConcat() {
        return FileQCRule.DECONCAT.numberOfFailures(m_Props);
    }
    public int numberShrink() {
        return FileQCRule.SHRINK.numberOfFailures(m_Props);
    }


    public int numberUnderLengthWBaseThresh() {
        return FileQCRule.WHEELBASEMIN.numberOfFailures(m_Props);
    }
    public int numberOverLengthWBaseThresh() {
        return FileQCRule.WHEELBASEMAX.numberOfFailures(m_Props);
    }
  
    public int numberHitracNonZeroValidity() {
        return getInt("qa.obs.hitrac.nonzerovalidity");
    }
    
    public int numberTirtlPoorAxles() {
        return getInt("qa.obs.tirtl.poor");
    }

    public int numberMCRhoFails() {
        return getInt("qa.obs.metro_text.rhofailcount");
    }

    public int A2DOverRange() { return getInt("qa.obs.crd.a2d"); }
    public int numberCRDStorageErrors() { return getInt("qa.obs.crd.storageerrors"); }
    public int numberNonBase64Errors() { return getInt("qa.obs.crd.nonbase64"); }
    /**
     * Detector faults are the sum of the two sensor-order fault counts; a missing count adds 0.
     */
    public int numberDetectorFaults() { return getInt("qa.obs.crd.s1s2") + getInt("qa.obs.crd.s2s1"); } 
    public int numberTallyErrors() { return getInt("qa.obs.crd.tallyerrors"); }
    
    /**
     * Returns Integer.MAX_VALUE unless the strain-dump count parses and is positive. Only then
     * does it scan the lowest peaks of sensors 0 to 3 and keep the smallest.
     */
    public int sensorsMinPeak() {
        int result = Integer.MAX_VALUE;

        try {
            final int dumps = Integer.parseInt(m_Props.getProperty("qa.obs.crd.straindumps"));
            if (dumps > 0) {
                int peak;
                // A parse failure ends the scan but keeps the minimum found so far. Peaks 120, 95
                // and an unparseable third give 95, while a failure at sensor 0 leaves
                // Integer.MAX_VALUE.
                for (int i = 0; i < 4; i++) {
                    peak = Integer.parseInt(m_Props.getProperty("qa.obs.crd.lowestpeak." + i));
                    if (peak < result) result = peak;
                }
            }
        } catch (Exception ex) {
            // silently ignore
        }

        return result;
    }

    /**
     * The key for each vendor code is built by QaDiagnoser; an absent key counts as 0 vehicles.
     */
    public int numberVehiclesWithVendorCode(VehicleStatusRecordEnum code) {
        return getInt(QaDiagnoser.VENDOR_CODE_OBS(code));
    }
    
}
