/*
 * Supplies BasicIMDConsumer with a writable DayVehicleFile for each file name.
 */
package com.wellalin.traffic.dao;

public class IMDVehicleConsumer extends BasicIMDConsumer {

  public IMDVehicleConsumer() {
    super(1);
  }

  protected DayDBFile createWriter(String fileName) throws Exception {
    return new DayVehicleFile(fileName, false);
  }

}
