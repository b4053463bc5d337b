package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;

/** This is a key to sort by vehicle class */
class _SortByVehicleClass implements DayDBFile.SortingKey {

  /**
   * Sorting key: primary vehicle class widened to double; the object must be a Vehicle.
   */
  public double getValue(WimnetObject obj)  {
    Vehicle v = (Vehicle) obj;
    return (double) v.getVehicleClass();
  }

}
