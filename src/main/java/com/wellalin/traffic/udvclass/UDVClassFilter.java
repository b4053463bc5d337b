/*
 * Adapts a UDVC scheme and its ordered rule list to the VehicleClassifier interface. Classifying a
 * vehicle first regroups its axles with the default axle-group classifier, then takes the class of
 * the first matching rule, falling back to the scheme's unclassified value. The class count comes
 * from the list, while group length, description and the unclassified value come from the scheme.
 */
package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.filters.VehicleClassifier;

public class UDVClassFilter extends VehicleClassifier {

  private UDVClassScheme scheme;

  private UDVClassRuleList list;

  public UDVClassFilter(UDVClassScheme scheme, UDVClassRuleList list) {
    this.scheme = scheme;
    this.list = list;
  }

  public int getNumberOfClasses() {
    return list.size();
  }

  public int getUnclassified() {
    return scheme.getUnclassified();
  }

  public int getVehicleClass(Vehicle aVehicle) throws Exception {
    // The regrouping changes the vehicle's groups in place before any rule reads them, so rules
    // that count or inspect groups see the regrouped axles.
    AxleGroupClassifier.getDefault().reGroup(aVehicle);
    return list.classify(aVehicle, scheme.getUnclassified());
  }

  public int[] getVehicleClasses(Vehicle aVehicle) throws Exception {
    // Unlike getVehicleClass, no regrouping happens here, so matches depend on the groups the
    // vehicle already carries.
    return list.getVehicleClasses(aVehicle);
  }

  public Object getVehicleClassProperty(int vehClass,
      VehicleClassification.VehClassSchemeProperty property) {
    UDVClassRule rule = null;
    // getByClassId throws when no rule has this class number; the empty catch turns that into a
    // null result.
    try {
      rule = list.getByClassId(vehClass);
    } catch (Exception e) {
    }
    if (rule == null) {
      return null;
    }
    return rule.get(property);
  }

  public boolean getReClassifyIfNonZero() {
    return true;
  }

  public UDVClassScheme getScheme() {
    return scheme;
  }

  public UDVClassRuleList getRules() {
    return list;
  }

  public double getGrouplength() {
    return scheme.getGrouplength();
  }

  public String getVehicleDescription(int vehclass) {
    try {
      return list.getByClassId(vehclass).getName();
    } catch (Exception e) {
      return null;
    }
  }

  public String getDescription() {
    return scheme.getDescription();
  }

}
