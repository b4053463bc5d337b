/*
 * Maps between the three rule super types, their XML codes and the shared
 * VehicleClassificationSuperType. Car and Truck are written to XML as "false" and "true", and
 * Nonmotorized as its enum name, so fromXMLCode accepts both the boolean and the name forms.
 */
package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * Super type Car or Truck or NonMotorized
 * 
 */

public enum UDVClassRuleSuperType {
  /**
   * Non motorized
   */
  Nonmotorized {
    @Override
    public String toXMLCode() {
      return name();
    }
    
    @Override
    public VehicleClassificationSuperType toST() {
      return VehicleClassificationSuperType.other_nonpowered;
    }
  },
  /**
   * Car
   */
  Car {
    @Override
    public String toXMLCode() {
      return "false";
    }

    @Override
    public VehicleClassificationSuperType toST() {
      return VehicleClassificationSuperType.passenger_cars;
    }
  },
  /**
   * Truck
   */
  Truck {
    @Override
    public String toXMLCode() {
      return "true";
    }

    @Override
    public VehicleClassificationSuperType toST() {
      return VehicleClassificationSuperType.single_unit_trucks;
    }
  };

  /**
   * MODE id false > Car, true > Truck, else super type name
   * 
   * @param id
   * @return super type for a lot of meanings
   */
  public static UDVClassRuleSuperType fromXMLCode(String id) {
    // The boolean forms are matched case-insensitively, but valueOf is case-sensitive. So "TRUE"
    // gives Truck, and "nonmotorized" fails valueOf and falls back to Truck.
    if (id.equalsIgnoreCase("true"))
      return Truck;
    if (id.equalsIgnoreCase("false"))
      return Car;
    try {
      return UDVClassRuleSuperType.valueOf(id);
    } catch (Exception ex) {
      return Truck;
    }
  }

  public abstract String toXMLCode();

  public static UDVClassRuleSuperType fromST(VehicleClassificationSuperType superType) {
    // A null super type counts as Car. Only other_nonpowered yields Nonmotorized, any other
    // non-commercial type yields Car, and everything else yields Truck.
    if (superType == null) {
      return Car;
    }
    if (superType == VehicleClassificationSuperType.other_nonpowered) {
      return Nonmotorized;
    }
    if (superType.isNonCommercial()) {
      return Car;
    }
    return Truck;
  }

  abstract public VehicleClassificationSuperType toST();


}
