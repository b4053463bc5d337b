/*
 * Implements the linear-referencing extension that CustomizationDriver names by class. init keeps
 * no state, and each lookup ignores its arguments: getLRS and getLatLongHeight return null,
 * getNearest returns a newly constructed LRSResult and getMeasure returns 0, so callers must
 * handle null results.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.CustomLinearReferencingService;

public class NCLRS implements CustomLinearReferencingService {

  @Override
  public String getExtensionName() {
    return "Linear Referencing System";
  }

  @Override
  public String getExtensionDescription() {
    return "Linear Referencing";
  }

  @Override
  public boolean isExtended() {
    return true;
  }

  @Override
  public void init(Configuration conf, ApplicationCustomizationFactory factory) throws Exception {}

  @Override
  public LRSResult getLRS(String lrsID, double measureKm) throws Exception {
    return null;
  }

  @Override
  public LRSResult getNearest(double[] latlongHeight, double toleranceMeters) throws Exception {
    // A new instance per call, so a caller that changes it does not affect later calls.
    LRSResult res = new LRSResult();
    return res;
  }

  @Override
  public double getMeasure(String lrsID, double[] latlong) throws Exception {
    return 0;
  }

  @Override
  public double[] getLatLongHeight(String lrsID, double measureKm) throws Exception {
    return null;
  }

}
