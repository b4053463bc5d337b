/*
 * Supplies the system-level checks for QaStandardVehCheck from the vendor status codes of the
 * station's file format reader. doInit loads the codes and records which ones the station uses for
 * QC, and every other method reads those two parallel arrays, so doInit must come first. A vehicle
 * fails check i when code i is used and the vehicle has vendor status flag i set.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.WimnetProperty;

public final class QaVehicleStatusChecks implements QaStandardVehCheck.QCSystemVehicleChecks {

    private VehicleStatusRecordEnum[] statusChecks;

    // Whether each vendor status code is used in the QC system
    private boolean[] usesVendorCodeForQC;

    @Override
    public final void doInit(TrafficMonitoringStation s) throws Exception {
        // A null result becomes an empty array, which gives zero system checks.
        statusChecks = WimnetWebHelper.getWimnetService().getFileReaders().doQueryLoggerSiteVendorCodes(s.getFileFormatReader());
        if (statusChecks == null) {
            statusChecks = new VehicleStatusRecordEnum[0];
        }

        // Parallel to statusChecks: entry i tells whether code i takes part in QC.
        usesVendorCodeForQC = new boolean[statusChecks.length];

        for (int i = 0; i < statusChecks.length; i++) {
            usesVendorCodeForQC[i] = s.usesVendorCodeForQC(statusChecks[i]);
        }

    }

    @Override
    public WimnetProperty[] getOtherSystemVehicleProperties() {
        return null;
    }

    @Override
    public final int numberOfSystemVehicleChecks() {
        return statusChecks.length;
    }

    @Override
    public final NameDescriptionInterface systemVehicleCheck(int index) {
        return statusChecks[index];
    }

    @Override
    public final boolean[] systemVehicleChecks(Vehicle veh) {
        // One entry per status code, matching the system slots reserved from
        // numberOfSystemVehicleChecks.
        boolean[] result = new boolean[statusChecks.length];
        for (int i = 0; i < statusChecks.length; i++) {
            if (usesVendorCodeForQC[i]) {
                // A check fails when its vendor status flag is present. Codes not used for QC
                // always report no error.
                result[i] = veh.hasVendorstatusflag(i);
            }
        }
        return result;
    }

}
