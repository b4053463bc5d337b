/*
 * Counts vehicles within a vehicle-class range into per-weekday, per-hour histograms, keeping a
 * count of all such vehicles and a separate count of those whose vendor status maps to the red
 * signal phase. The constructor builds seven histograms in each list, one per day of week,
 * doFilter fills them one vehicle at a time, and getResult joins them into a single fourteen-entry
 * list with the seven red-phase histograms first and the seven totals after them.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSignalPhase;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;

import java.util.GregorianCalendar;

class _InfringementResultBridge extends VehicleFilter {
    public HistogramList included;
    public HistogramList total;
    private int vehclass_min = 0;
    private int vehclass_max = 0;
    private int timeinc = 4;

    public _InfringementResultBridge(int timeinc, int vehclass_min, int vehclass_max) throws Exception {
        this.vehclass_min = vehclass_min;
        this.vehclass_max = vehclass_max;
        this.timeinc = timeinc;

        this.included = new HistogramList();
        this.total = new HistogramList();

        // Each list gets one histogram per weekday, indexed 0 to 6, each with 24 / timeinc bins of
        // width timeinc; timeinc 4 gives 24 / 4 = 6 bins, and a timeinc of 0 throws
        // ArithmeticException from the integer division.
        for (int i = 0; i < 7; i++) {
            included.add(new Histogram(0, timeinc, (24 / timeinc)));
            total.add(new Histogram(0, timeinc, (24 / timeinc)));
        }
    }

    @Override
    protected boolean doFilter(Vehicle vehicle) throws Exception {
        if (vehclass_min <= vehicle.getVehicleClass() && vehclass_max >= vehicle.getVehicleClass()) {
            GregorianCalendar gc = TimeUtils.newCalendar(vehicle.getTime());

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 for Sunday
            // through 6 for Saturday, matching the list indexes.
            int dow = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1; // back to 0 based
            int hour_of_day = (int) Math.floor(gc.get(GregorianCalendar.HOUR_OF_DAY));
            // The total is counted before the phase check, so every vehicle in the class range
            // lands in total, red-phase ones included.
            this.total.get(dow).add(hour_of_day);

            TrafficSignalPhase mvr = TrafficSignalPhase.getPhaseFromVendorStatus(vehicle.getVendorstatus()); // TODO: check this implementation
            // Only red-phase vehicles go into included and are passed by the filter; others in the
            // class range are counted in total but rejected.
            if (mvr == TrafficSignalPhase.PHASE_RED) {
                this.included.get(dow).add(hour_of_day);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public HistogramListReportResult getResult() {
        HistogramList result = new HistogramList();
        for (int i = 0; i < 7; i++) {
            result.add(included.get(i));
        }
        for (int i = 0; i < 7; i++) {
            result.add(total.get(i));
        }
        return new HistogramListReportResult(result);
    }
}
