/*
 * Supplies the QA benchmark thresholds used to judge a station's data. Each getter asks the
 * station for a per-station QA or logger property and passes, as its fallback, a value parsed from
 * the shared defaults. A station setting therefore wins over the default, and a missing or
 * unparseable default becomes 0, or a given integer. Peak periods and vendor-code settings come
 * straight from the station, with no defaults.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.PeakPeriod;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;

import java.util.Properties;

/**
 * Reads QA benchmark values for a station, falling back to the given defaults.
 */
class RecognisedBenchmarkProperties
{
    /**
     * Shared default thresholds, keyed by the same names the station is asked for and read only
     * through getDefaultsDouble.
     */
    private Properties m_Defaults;
    private TrafficMonitoringStation station;

    public RecognisedBenchmarkProperties(TrafficMonitoringStation station, Properties defaults) throws Exception
    {
        this.station = station;
        m_Defaults = defaults;
    }
    
    /**
     * Any failure in the position lookup, such as an unknown location ID, gives null rather than
     * an exception, so callers must handle a missing peak period.
     */
    public PeakPeriod getPeakPeriod(int locid) {
        try {
            return this.station.getPositionById(locid).getPeakperiod();
        } catch (Exception ex) {
            return null;
        }
    }

    public double getFractionSpeedErrorsTly () {
        return station.getQAProperty("fracspeederrtly", getDefaultsDouble("fracspeederrtly"));
    }
    
    public double getLongestGapTimeTlyHrs ()
        {
            return station.getQAProperty("tlylongestgaphr", getDefaultsDouble("tlylongestgaphr"));
    }
    public double getNumberOfVehTimeErrors () { // number of vehicles reported with times out of sequence
        // Unlike the other thresholds, a missing or unparseable default here falls back to 100000,
        // not 0.
        return station.getQAProperty("numtimeseqveh", getDefaultsDouble("numtimeseqveh", 100000));
    }
    public double getFractionSpeedErrors () {
        return station.getQAProperty("fracspeederr", getDefaultsDouble("fracspeederr"));
    }
    public double getFractionMassErrors () {
        return station.getQAProperty("fracmasserr", getDefaultsDouble("fracmasserr"));
    }
    public double getFractionClassErrors () {
        return station.getQAProperty("fraclengtherr", getDefaultsDouble("fraclengtherr"));
    }
    public double getMaxA2D () {
        return station.getLoggerProperty("a2dlimit", getDefaultsDouble("a2dlimit"));
    }
    public double getFractionDetectorFaults () {
        return station.getLoggerProperty("fracdetfaults", getDefaultsDouble("fracdetfaults"));
    }
    public double getMinPeakStrainDumpVariance () {
        return station.getLoggerProperty("minstraindumpvar", getDefaultsDouble("minstraindumpvar"));
    }
    public double getMaxStorageErrors () {
        return station.getLoggerProperty("maxstorageerrors", getDefaultsDouble("maxstorageerrors"));
    }
    public int getMaxNonBase64Errors () {
        // The cast truncates the threshold toward zero, so a setting of 2.9 becomes 2.
        return (int) station.getLoggerProperty("maxnonbase64errors", getDefaultsDouble("maxnonbase64errors"));
    }
    
    public double getFractionHitracNonZeroValidity () {
        return station.getLoggerProperty("fracnonzerovalid", getDefaultsDouble("fracnonzerovalid"));
    }
    public double getFractionTirtlPoorAxles () {
        return station.getLoggerProperty("fracnpoor", getDefaultsDouble("fracnpoor"));
    }
    public double getFractionMCRhoFails () {
        return station.getLoggerProperty("fracrhofail", getDefaultsDouble("fracrhofail"));
    }

    /**
     * Double.parseDouble throws on a null as well as on bad text, so an absent key and a malformed
     * value both reach the catch and yield 0.
     */
    private double getDefaultsDouble(String name) {
        try {
            return Double.parseDouble(m_Defaults.getProperty(name));
        } catch (Exception ex) {
            return 0;
        }
    }
    /**
     * Parses the same way as the one-argument form, but a failed parse returns the caller's
     * integer default widened to double.
     */
    private double getDefaultsDouble(String name, int def) {
        try {
            return Double.parseDouble(m_Defaults.getProperty(name));
        } catch (Exception ex) {
            return def;
        }
    }
    
    /**
     * Read straight from the station, with no fallback from the defaults.
     */
    public double getFractionVendorCodeFails(VehicleStatusRecordEnum codeName) {
        return station.getVendorCodeTolerance(codeName);
    }
    
    /**
     *
     * @param codeName
     * @return true if the code should be tested on the current station
     */
    public boolean shouldAnalyzeVendorCode(VehicleStatusRecordEnum codeName) {
        return this.station.usesVendorCodeForQC(codeName);
    }
    
}
