/*
 * Sets WIM standard data types, then reads each named DayVehicleFile read-only for
 * BasicIMDProducer.
 */
package com.wellalin.traffic.dao;

public class IMDVehicleProducer extends BasicIMDProducer {

  public IMDVehicleProducer() {
    super.getInfo().dataTypes.setWIMStandardProperties(false);
  }

  protected DayDBFile createReader(String fileName) throws Exception {
    return new DayVehicleFile(fileName, true);
  }

}
