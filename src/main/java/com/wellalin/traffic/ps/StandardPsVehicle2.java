package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.sql.PreparedStatement;

/**
 * Vehicle storage that binds the LocId as a numeric parameter and imports through PsImportVehicle5
 */
public class StandardPsVehicle2 extends StandardPsVehicle {

  @Override
  protected boolean setLocIdParam(PreparedStatement stmt, int paramId, int locid) throws Exception {
    // The id is bound as a long. Returning true reports the parameter as consumed, even if the
    // statement does not use it.
    stmt.setLong(paramId, locid);
    // always return true and allow the locid to be passed, even if it not used by the prepared statement
    return true;
  }

  @Override
  public VehicleConsumer getConsumer(User user, int locid, String ownerOpID, WimnetProgressMeter.MeterCounter meter)
          throws Exception {
    // Import goes through PsImportVehicle5, using the configured VBV storage type. Every consumer
    // is bound to the requested locid.
    PsImportVehicle result = new PsImportVehicle5(user, getService().getCompatibility().getVBVStorageType(), this,
              ownerOpID, meter);
    result.setLocId(locid);
    return result;
  }

  @Override
  public String toString() {
    return "PsVehicle2";
  }
}
