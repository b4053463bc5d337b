/*
 * Decodes the older IRD binary format. _IRDFileReader parses the file and calls consume back for
 * each record. Each record becomes a Vehicle with a location id looked up from its lane and is
 * then forwarded.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * reads IRD binary files containing speed and axle data.
 */
public class IRDFileReader extends TrafficFileDecoder implements
    IRDRecordReceiver {
  private static final boolean DEBUG = false;

  public IRDFileReader() {
    super();
    getInfo().dataTypes.setWIMStandardProperties(false);
    getInfo().key = "ird_old";
    getInfo().description = "IRD WIM Format 2";
    getInfo().setVendor(EquipmentVendor.IRD);
    getInfo().device = "unknown";
    getInfo().setFormatAsBinary();
    getInfo().setChannel(1, 8);
  }

  @Override
  public void doProduce(String address) throws Exception {
    _IRDFileReader r = new _IRDFileReader();
    // Passes this reader as the receiver for the parsed records.
    r.read(address, this);
  }

  @Override
  public void consume(IRDVehicleRecord record) throws Exception {

    Vehicle v = convertRecordToVehicle(record);

    v.setLocId(getLocIdFromLane(record.lane));
    forward(v);
  }

  public static Vehicle convertRecordToVehicle(IRDVehicleRecord record)
      throws Exception {
    // Axle mass is (left + right) / 1000, so 3000 and 2800 give 5.8, and spacing is length / 100.
    // The record's arrays need at least numaxles entries. consume adds the location id.
    Vehicle result = new Vehicle(record.numaxles);
    result.setTime(record.msecs);
    result.setSpeed(record.speed);
    for (int i = 0; i < record.numaxles; i++) {
      result.getAxle(i).setMass((record.leftmass[i] + record.rightmass[i])
          / 1000D);
      result.getAxle(i).setSpacing(record.length[i] / 100D);
    }
    return result;
  }

}
