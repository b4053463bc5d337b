/*
 * Supplies benchmark values for permanent stations by asking each QCBenchmarkParamEnum for the
 * station's own setting. When the server license has FHWA it falls back to US customary defaults,
 * otherwise to metric defaults. The license is read once in the constructor, so the choice of
 * defaults stays fixed for the life of the object.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.QCBenchmarks;

/**
 * Benchmarks for permanent WIM stations.
 * 
 */
public class PermanentQCBenchmarks implements QCBenchmarks {

    private String TAG_BC_TIGHT_TOLERANCE = "BC_TIGHT_TOLERANCE";
    public static final double DEFAULT_USA_BC_TIGHT_TOLERANCE = 0.009144;
    public static final double DEFAULT_AUS_BC_TIGHT_TOLERANCE = 0.024;
    public static final double DEFAULT_BC_LOOSE_TOLERANCE = 0.1;
    public static final double DEFAULT_USA_BC_SPACING = 1.319784;
    public static final double DEFAULT_USA_STEER_WEIGHT_LBS = 10000d;
    public static final double DEFAULT_AUS_BC_SPACING = 1.328928;
    public static final double DEFAULT_AUS_STEER_WEIGHT_KGS = 5800d;
    public static final double DEFAULT_MIN_SPEED = 10;
    
    public static final int DEFAULT_MAX_AXLE_COUNT = 16;
    public static final int DEFAULT_AUS_MAX_AXLE_WEIGHT_KG = 16000;
    public static final int DEFAULT_USA_MAX_AXLE_WEIGHT_LBS = 35000;

    private boolean useFHWA;
    
    private TrafficMonitoringStation station;
    
    /**
     * Reads the license through the web service at construction, so a later license change is not
     * seen by this instance.
     */
    public PermanentQCBenchmarks(TrafficMonitoringStation station) {
        this.station = station;
        this.useFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
    }
    
    /** Get the benchmark rounded to the nearest integer. */
    @Override
	public int getBenchmarkInt(QCBenchmarkParamEnum benchmark) throws Exception {
        // Math.round rounds half up, so 2.5 gives 3 and -1.5 gives -1; the long result is then
        // narrowed to int.
        double result = this.getBenchmarkDouble(benchmark);
        return (int) Math.round(result);
    }


    @Override
	public double getBenchmarkDouble(QCBenchmarkParamEnum benchmark) throws Exception {
        // A benchmark whose id equals the tag gets a fixed tolerance chosen by license, and any
        // station setting is ignored.
        if (benchmark.getId().equals(this.TAG_BC_TIGHT_TOLERANCE)) {
            return this.useFHWA ? DEFAULT_USA_BC_TIGHT_TOLERANCE : DEFAULT_AUS_BC_TIGHT_TOLERANCE;
        }
        
        return benchmark.getValue(this.station, !this.useFHWA); // US defaults with FHWA, metric defaults otherwise
	}
}
