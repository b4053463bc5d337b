/*
 * Sets class-volume standard data types, then reads each named DayTallyFile read-only.
 */
package com.wellalin.traffic.dao;

public class IMDTallyProducer extends BasicIMDProducer {

  public IMDTallyProducer() {
    super.getInfo().dataTypes.setClassVolumeStandardProperties();
  }

  protected DayDBFile createReader(String fileName) throws Exception {
    return new DayTallyFile(fileName, true);
  }

}
