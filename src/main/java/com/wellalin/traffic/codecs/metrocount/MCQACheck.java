/*
 * Supplies one Metrocount-specific per-vehicle QA check. doInit reads the site's rhofail level,
 * and systemVehicleChecks then compares each vehicle's vendor status against the threshold derived
 * from it, so doInit must run first.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.qa.QaStandardVehCheck;

public class MCQACheck implements QaStandardVehCheck.QCSystemVehicleChecks{
  public static final String RHO_SETTING = "qa.obs.metro_text.rhofail";
  public static final String NUMBER_FAIL_RHO_VEHICLES = "qa.obs.metro_text.rhofailcount";
  private static final String NUMBER_COERCED_VEHICLES = "qa.obs.metro_text.coercedvehcount";
  private double siteFailLevel;
  private double convertedFailLevel;
  boolean excludeFailures=false;


  @Override
  public void doInit(TrafficMonitoringStation station) throws Exception {
    siteFailLevel=station.getLoggerProperty("rhofail", 0.0);
    // The fraction becomes a percentage ceiling: rhofail 0.25 gives 75, so a vehicle with vendor
    // status 80 returns true. With the default 0.0 the ceiling is 100.
    convertedFailLevel=100.0-siteFailLevel*100;
    excludeFailures=station.excludeVBVQAFails();
  }

  @Override
  public int numberOfSystemVehicleChecks() {
    return 1;
  }

  @Override
  public NameDescriptionInterface systemVehicleCheck(int index) {
    if(index==0){
      return new NameDescriptionInterfaceImpl(NUMBER_FAIL_RHO_VEHICLES, "Number of vehicles which failed detector correlation");
    }
    if(index==1){
      return new NameDescriptionInterfaceImpl(NUMBER_COERCED_VEHICLES, "Number of coerced vehicle events");
    }
    return null;
  }

  @Override
  public boolean[] systemVehicleChecks(Vehicle vehicle) {
    boolean[] result=new boolean[1];
    result[0] = vehicle.getVendorstatus()>convertedFailLevel;
    return result;
  }

  @Override
  public WimnetProperty[] getOtherSystemVehicleProperties() {
    // Reports the raw rhofail fraction, not the converted threshold.
    return new WimnetProperty[]{new WimnetProperty(RHO_SETTING,  siteFailLevel)};
  }


}
