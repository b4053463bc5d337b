package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;

/**
 * Daily mass bridge that filters vehicles by class range and enforcement rule
 */
class _DailyMassManyClassReportResultBridge extends _DailyMassReportResultBridgeImpl {
  
  /**
   * Inclusive class bounds; vehicles outside them are not counted in either total.
   */
  private int vehclass_max = 1;
  private int vehclass_min = 1;
  private double masstolerance = 0;
  
  private EnforcementFilter enf;
  private VehicleClassifier classifier;
  
  public _DailyMassManyClassReportResultBridge(
    int timeinc, int vehclass_min, int vehclass_max,
    VehicleClassifier classifier,
    EnforcementFilter enforcement, int rule,
    double masstolerance
  ){
    super(timeinc, rule);
    
    this.vehclass_min = vehclass_min;
    this.vehclass_max = vehclass_max;
    this.masstolerance = masstolerance;
    
    this.enf = enforcement;
    this.classifier = classifier;
  }
  
	/**
	 * Gives the enforcement filter the site metadata before vehicles arrive; nothing is needed
	 * without a filter.
	 */
	protected void doInit() throws Exception {
    if (enf != null) {
      //initialise the enforcement filter with various site metadata
      enf.init(getSite(), getProcessProperties());
    }
  }
  
  /**
   * Returns true only for in-range vehicles that pass enforcement, or every in-range vehicle when
   * no filter is set.
   */
  protected boolean doFilter(final Vehicle vehicle) throws Exception {
    if (vehicle.getVehicleClass() < vehclass_min || vehicle.getVehicleClass() > vehclass_max) {
      //does it belong to a vehicle class that should be filtered or not?
      return false;
    }
    
    boolean isOverloaded = false;
    
    if (enf != null) {
      //if filtering is requested,
      //check if the vehicle should be filtered or not
      isOverloaded = enf.test(vehicle, rule, masstolerance);
    }
    
    //add vehicle to "totals", with or without the filtered vehicles included
    addToTotal(vehicle.getTime(), isOverloaded);
    return !isOverloaded;
  }
  
}
