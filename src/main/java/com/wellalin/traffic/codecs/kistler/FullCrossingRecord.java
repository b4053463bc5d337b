/*
 * Extends the crossing record with per-axle readings and adds them as Axle objects when converting
 * to a Vehicle.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class FullCrossingRecord extends BriefCrossingRecord {
  
  public final List<CrossingRecordAxle> axles = new ArrayList<>();
  
  public double[] toSpacingsInMeters() {
    // Spacings start from the second axle's AxleDistance, so n axles give n-1 values. An empty
    // axle list throws NegativeArraySizeException.
    double[] result = new double[axles.size() - 1];
    for (int i = 0; i < result.length; i++) {
      result[i] = DistanceUnit.toMeters(axles.get(i + 1).AxleDistance);
    }
    return result;
  }
  
  @Override
  public Vehicle toVehicle() throws Exception {
    Vehicle result = super.toVehicle();
    for (CrossingRecordAxle axleRec : axles) {
      Axle axle = new Axle(MassUnit.toTonnes(axleRec.AxleWeight), DistanceUnit.toMeters(axleRec.AxleDistance));
      // Left and right masses are set only when a nonzero left weight was read; otherwise the axle
      // keeps only its total.
      if (axleRec.AxleLeftWeight != 0) {
        axle.setMass(MassUnit.toTonnes(axleRec.AxleLeftWeight), MassUnit.toTonnes(axleRec.AxleRightWeight));
      }      
      result.addAxle(axle);
    }
    return result;
  }
  
}
