package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.EnumStationQcChecks;

class StationQCBands extends SystemDefinedStationCodeTable {

  public StationQCBands() {
    super(CodeTable.CodeTableApplication.stationcomment, "Station QC Checks", "List of checks performed on station records");
    //add a band for each quality code
    for (int i = 0; i < EnumStationQcChecks.values().length; i++) {
      EnumStationQcChecks qcC = EnumStationQcChecks.values()[i];
      addGrp(qcC.getDescription(), i, "#9a5b66", 5, 90);
    }
  }


  @Override
  public int calculateBand(TrafficMonitoringStation station) {
    // every station is placed in the first band
    return 0;
  }

}
