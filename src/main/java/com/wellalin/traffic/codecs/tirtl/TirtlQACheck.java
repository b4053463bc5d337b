/*
 * Per-vehicle QA check that counts vehicles whose vendor status equals the fair or the poor axle
 * status bit. doInit reads the "failpoor" logger property, default true, which decides whether one
 * check flagging poor vehicles is exposed and which counters are reported. Counters add up over
 * every systemVehicleChecks call on the same instance, so doInit must run first.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.qa.QaStandardVehCheck;

public class TirtlQACheck implements QaStandardVehCheck.QCSystemVehicleChecks {
  public static final String FAIL_POOR_STATUS_VEHICLE = "failpoor";
  public static final String NUMBER_POOR_STATUS_VEHICLES = "qa.obs.tirtl.poor";
  public static final String NUMBER_FAIR_STATUS_VEHICLES = "qa.obs.tirtl.fair";

  private int m_fairVehicles = 0;
  private int m_poorVehicles = 0;
  
  private boolean shouldFailPoor = false;

  @Override
  public void doInit(TrafficMonitoringStation station) throws Exception {
    this.shouldFailPoor = station.getLoggerProperty(FAIL_POOR_STATUS_VEHICLE, true);
  }

  @Override
  public int numberOfSystemVehicleChecks() {
    if (this.shouldFailPoor) return 1;
    return 0;
  }

  @Override
  public NameDescriptionInterface systemVehicleCheck(int index) {
    if (index==0) return new NameDescriptionInterfaceImpl(NUMBER_POOR_STATUS_VEHICLES, "Number of vehicles with at least 1 'Poor' axle");
    return null;
  }

  @Override
  public boolean[] systemVehicleChecks(Vehicle vehicle) {
    // Stays null when poor vehicles are not failed; otherwise one slot, set true only for a poor
    // vehicle.
    boolean[] result = null;
    if (this.shouldFailPoor) result = new boolean[1];
    
    // Compares for equality with the bit, so a status holding more than one bit counts as neither
    // fair nor poor.
    boolean statusFair = vehicle.getVendorstatus() ==  AXLE_STATUS.FAIR.getBit();
    if (statusFair) {
      m_fairVehicles++;
    }
    else {
      boolean statusPoor = vehicle.getVendorstatus() ==  AXLE_STATUS.POOR.getBit();
      if (statusPoor) {
        m_poorVehicles++;
        if (this.shouldFailPoor) result[0] = true;
      }
    }
    
    return result;
  }

  @Override
  public WimnetProperty[] getOtherSystemVehicleProperties() {
    WimnetProperty[] result = null;
    
    // When poor vehicles are failed only the fair count is reported as a property; otherwise both
    // counts are.
    if (this.shouldFailPoor) {
      result = new WimnetProperty[1];
      result[0] = new WimnetProperty(NUMBER_FAIR_STATUS_VEHICLES, m_fairVehicles);
    }
    else {
      result = new WimnetProperty[2];
      result[0] = new WimnetProperty(NUMBER_POOR_STATUS_VEHICLES, m_poorVehicles);
      result[1] = new WimnetProperty(NUMBER_FAIR_STATUS_VEHICLES, m_fairVehicles);
    }
    return result;
  }

}
