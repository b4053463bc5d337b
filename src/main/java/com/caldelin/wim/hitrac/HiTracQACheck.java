/*
 * Supplies a single QA vehicle check, registered under NONZERO_VALID. A vehicle passes when its
 * vendor status is positive, except when it has the Straddling flag and is commercial.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.qa.QaStandardVehCheck;

public class HiTracQACheck implements QaStandardVehCheck.QCSystemVehicleChecks {

    public static final String NONZERO_VALID = "qa.obs.hitrac.nonzerovalidity";

    @Override
    public void doInit(TrafficMonitoringStation s) throws Exception {

    }

    @Override
    public int numberOfSystemVehicleChecks() {
        return 1;
    }

    @Override
    public NameDescriptionInterface systemVehicleCheck(int i) {
        // The same descriptor is returned for any index i.
        return new NameDescriptionInterfaceImpl(NONZERO_VALID, "Number of vehicles with non zero validity");
    }

    @Override
    public boolean[] systemVehicleChecks(Vehicle v) {
        // The single flag starts false, so a vendor status of zero or less leaves the vehicle
        // failing. A straddling commercial vehicle also stays false.
        boolean[] result = new boolean[1];
        if(v.getVendorstatus()>0){
            if(v.hasVendorstatusflag(HiTrac100ValidityCode.Straddling.getBit()) && (v.isCommercial())){
               result[0] = false;
            } else {
               result[0] = true;
            }      
        }
        return result;
    }

    @Override
    public WimnetProperty[] getOtherSystemVehicleProperties() {
      // There are no extra properties; this returns null rather than an empty array.
      return null;
    }
}
