/*
 * Lists the lane configuration choices. Each carries an add value for MEM files, an add value for
 * statistical files, and an id stored in the database. The description is the constant's name with
 * underscores turned into spaces.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum ECMLaneConfiguration implements NameDescriptionInterface {
  DO_NOTHING(1,1,"_ecmlanenoth"),
  START_AT_ONE(0,0,"_ecmlanestartone"),
  STAT_START_AT_ONE(0,1,"_ecmstatstartatone"),
  WRAP_AROUND(0,0,"_ecmlanewrap")

  ;
  public final static String KEY = "ecmlaneconfig";
  private final int addValueMem;
  private final int addValueStat;
  private final String dbKey;
  private ECMLaneConfiguration(int addValueMem, int addValueStat, String dbKey) {
    this.addValueMem = addValueMem;
    this.addValueStat = addValueStat;
    this.dbKey = dbKey;
  }
  public int getAddValueMem() {
    return addValueMem;
  }
  public int getAddValueStat() {
    return addValueStat;
  }
  @Override
  public String getId() {
    return dbKey;
  }
  @Override
  public String getDescription() {
    return name().replace('_', ' ');
  }
  /**
   * Any key that matches no constant, including null, gives DO_NOTHING.
   */
  public static ECMLaneConfiguration fromDbKey(String dbKey) {
    for(ECMLaneConfiguration con : ECMLaneConfiguration.values()) {
      if(con.dbKey.equals(dbKey)) return con;
    }
    return ECMLaneConfiguration.DO_NOTHING;
  }
}
