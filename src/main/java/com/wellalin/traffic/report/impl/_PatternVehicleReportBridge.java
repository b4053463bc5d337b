/*
 * Collects vehicles into buckets keyed by their axle group pattern string. doFilter drops vehicles
 * below the minimum gross mass, regroups the rest with the classifier, and drops those with fewer
 * groups than required. It then adds class and gross mass to the bucket for the pattern. getResult
 * turns each bucket into its string form in a map keyed by pattern.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.MapReportResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class _PatternVehicleReportBridge extends VehicleFilter {

    private double _gvm_min = 0;
    private VehicleClassifier _vc;
    private int _minGroups;

    private VehicleTextGraphics vtg = new VehicleTextGraphics();
    private Map<String, PatternResultValue> patternHash = new HashMap<String, PatternResultValue>();

    public _PatternVehicleReportBridge(double gvm_min, VehicleClassifier vc, int minGroups) throws Exception {
        this._gvm_min = gvm_min;
        this._vc = vc;
        this._minGroups = minGroups;
    }

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
        double gvm = vehicle.grossMass();
        // The mass test runs first, so light vehicles are rejected before any regrouping.
        if (gvm < _gvm_min) {
            return false;
        }

        // reGroup acts on the vehicle before its groups are counted and turned into a pattern, so
        // both the count test and the bucket key see the classifier's grouping.
        _vc.reGroup(vehicle);
        if (vehicle.numberOfGroups() < _minGroups) {
            return false;
        }

        // Groups are joined with "-", so vehicles with the same group sequence share one bucket.
        String pattern = vtg.getGroupPattern(vehicle, "-");
        PatternResultValue _result = patternHash.get(pattern);
        if (_result == null) {
            // create a new bucket for this pattern
            _result = new PatternResultValue(_vc.getMaximum());
            patternHash.put(pattern, _result);
        }
        _result.addVehicle(vehicle.getVehicleClass(), vehicle.grossMass());
        return true;
    }

    public MapReportResult getResult() {
        // HashMap iteration order is not fixed, so patterns can come out in any order.
        Map<String, String> result = new HashMap<String, String>();

        Iterator<Map.Entry<String, PatternResultValue>> it = patternHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PatternResultValue> e = it.next();
            result.put(e.getKey(), e.getValue().toString());
        }
        return new MapReportResult(result);
    }
}
