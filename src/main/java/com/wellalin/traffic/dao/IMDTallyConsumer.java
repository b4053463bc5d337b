/*
 * Supplies BasicIMDConsumer with a writable DayTallyFile for each file name.
 */
package com.wellalin.traffic.dao;

public class IMDTallyConsumer extends BasicIMDConsumer {

  public IMDTallyConsumer() {
    super(2);
  }

  protected DayDBFile createWriter(String fileName) throws Exception {
    return new DayTallyFile(fileName, false);
  }

}
