/*
 * Counts rejected vehicles by class and by the vendor status codes set on them, using only the
 * code list supplied at construction. Each flagged code adds one to the class-by-code matrix, the
 * class total and the code total.
 */
package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecord;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;

import java.util.List;

class VendorCodeAnalysis {
    public VehicleStatusRecordEnum[] codes;
    public int[][] Rejects;
    public int[] Rejects_ClassTotals;
    public int[] Rejects_CodeTotals;

    public VendorCodeAnalysis(VehicleStatusRecordEnum[] _codes) {
        codes  = _codes;
        // Rows are indexed by vehicle class number directly and columns by each code's bit, so
        // getBit() must stay below codes.length.
        Rejects = new int[StandardCulwayReportRejectionFilter.CLASSES][codes.length];
        Rejects_ClassTotals = new int[StandardCulwayReportRejectionFilter.CLASSES];
        Rejects_CodeTotals = new int[codes.length];
    }

    public void countVendorCodes(Vehicle vehicle) {
        List<VehicleStatusRecordEnum> rejectReasons = VehicleStatusRecord.getFlags(vehicle.getVendorstatus(), codes);
        for (VehicleStatusRecordEnum reason : rejectReasons) {
            // A vehicle with two flagged codes adds two to its class total, so class totals count
            // flags, not vehicles.
            Rejects[vehicle.getVehicleClass()][reason.getBit()]++;
            Rejects_ClassTotals[vehicle.getVehicleClass()]++;
            Rejects_CodeTotals[reason.getBit()]++;
        }
    }
}
