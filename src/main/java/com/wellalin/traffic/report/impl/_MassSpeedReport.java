/*
 * Reports a histogram of one chosen vehicle measure, binned by vehicle class, for vehicles at or
 * above a start speed. doReportCombined reads the bin layout, class range, speed floor and
 * property index from the request, converting mass and speed text through the user's
 * UnitFormatter. It then streams vehicles from the locations through a _MassSpeedResultBridge and
 * returns that bridge's result. The nested enum maps the property index to the function that pulls
 * the measure out of each vehicle.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.util.function.ToDoubleFunction;

/*
 * A histogram of mass by vehicle class for monitored speed.
 *
 * <var>binstart</var> Starting value of bin limit
 * <var>bins</var> Number of bins.
 * <var>binwidth</var> Width of a bin.
 * <var>speedstart</var> Valid speeds greater than or equal to this
 * <var>vehclasslow</var> Lowest valid vehicle class
 * <var>vehclasshigh</var> Highest valid vehicle class
 *
 */
public class _MassSpeedReport extends Report {

    public _MassSpeedReport() {
    }

    @Override
    public ReportInfo getInfo() {
        // The declared parameter names are the keys read from the request in doReportCombined.
        ReportInfo result = new ReportInfo("massbyspeed", "2", 
                ReportInfo.ReportParam.createArray(
                "binstart", "bins", "binwidth", "vehclasslow", "vehclasshigh", 
                "speedstart", "property", "maxlistsize"),
                false, false, true, false, true, true, true, true, 
                true, true, true, true, true, 
                70, 71);
        return result;
    }

    @Override
    public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
        // A single location is wrapped in a one-element array so it takes the combined path.
        int[] locids = new int[1];
        locids[0] = locid;
        return this.doReportCombined(request, locids);
    }

    @Override
    public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
        UnitFormatter uf = UnitFormatter.create(request.getUser());
        // binstart and binwidth always go through parseMass, whichever property is selected.
        double binstart = uf.parseMass(request.assertString("binstart"));
        int bins = request.assertInt("bins");
        double binwidth = uf.parseMass(request.assertString("binwidth"));

        int vehclass_min = request.assertInt("vehclasslow");
        int vehclass_max = request.assertInt("vehclasshigh");
        double vehspeedLow = uf.parseSpeed(request.assertString("speedstart"));
        // The upper speed bound is fixed, so only speedstart narrows the range in practice; the
        // bridge keeps speeds from speedstart up to but not including 99999.
        double vehspeedHigh = 99999;
        // property is an index into the enum's declaration order, defaulting to 0 for GVW; for
        // example 4 selects esal and 10 selects weight_wheelbase.
        int propertyToUse = request.getParameter("property", 0);

        // if we are doing one site only, allow this to create a detailed list
        int maxListSize = 0;
        // With more than one location maxListSize stays 0, and that value reaches the result as
        // its capture limit.
        if (locids.length == 1) {
            maxListSize = request.getParameter("maxlistsize", 20); // 20 if not specified
        }

        MassSpeedReportPropertyEnum[] values = MassSpeedReportPropertyEnum.values();
        // The enum has eleven constants, so an index outside 0 to 10 throws
        // ArrayIndexOutOfBoundsException here, before any vehicle is read.
        MassSpeedReportPropertyEnum propToUse = values[propertyToUse];

        _MassSpeedResultBridge result = new _MassSpeedResultBridge(propToUse, binstart, bins, binwidth, vehspeedLow, vehspeedHigh, vehclass_min, vehclass_max, maxListSize);
        super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, false);

        return result.getResult();
    }

    /**
     * Each constant reads one measure from a vehicle as a double, and the bridge applies the
     * chosen constant to every vehicle in the speed range. Because the request picks constants by
     * position, reordering or inserting constants changes what an existing property number
     * selects.
     */
    enum MassSpeedReportPropertyEnum implements ToDoubleFunction<Vehicle> {

        GVW {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getMass());
                    }
                },
        tare {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getTareMass());
                    }
                },
        wbase {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.wheelBase());
                    }
                },
        length {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getLength());
                    }
                },
        esal {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getESA());
                    }
                },
        speed {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getSpeed());
                    }
                },
        steerweight {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getSteerMass());
                    }
                },
        /**
         * unknown7, unknown8 and unknown9 return 0 for every vehicle, so indexes 7, 8 and 9 put
         * all values at 0.
         */
        unknown7 {
                    @Override
                    public double applyAsDouble(Vehicle value) {
                        return (0);
                    }
                },
        unknown8 {
                    @Override
                    public double applyAsDouble(Vehicle value) {
                        return (0);
                    }
                },
        unknown9 {
                    @Override
                    public double applyAsDouble(Vehicle value) {
                        return (0);
                    }
                },
        weight_wheelbase {
                    @Override
                    public double applyAsDouble(Vehicle vehicle) {
                        return (vehicle.getMass() / vehicle.wheelBase());
                    }
                };
    }
}
