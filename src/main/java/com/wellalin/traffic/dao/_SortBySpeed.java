package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;

/** This is a key to sort by vehicle speed */
class _SortBySpeed implements DayDBFile.SortingKey {

  /**
   * Sorting key: the vehicle's speed as a double; the object must be a Vehicle.
   */
  public double getValue(WimnetObject obj) {
    Vehicle v = (Vehicle) obj;
    return v.getSpeed();
  }

}
