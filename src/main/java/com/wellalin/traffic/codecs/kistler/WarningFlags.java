/*
 * Lists the warning flags f00 to f17, each built from a short name and a description, and exposes
 * the short name through the name field.
 */
package com.wellalin.traffic.codecs.kistler;

public enum WarningFlags {
  f00("Velocity above max", "Driving above specified velocity"),
  f01("Velocity below min", "Driving below specified velocity"),
  f02("Strong acceleration max", "Strong acceleration"),
  f03("Strong deceleration min", "Strong deceleration"),
  f04("High imbalance", "High left/right weight imbalance"),
  f05("Undefined", "This warning-bit is not used"),
  f06("ADC overload", "ADC overload"),
  f07("High vehicle dynamics", "Highly dynamic driving behavior"),
  f08("Acceleration change", "Strong changes in acceleration"),
  f09("Driving between two lanes"),
  f10("Single-track vehicle", "Single-track vehicle or vehicle driving on only one side of the layout"),
  f11("Force record missing"),
  f12("Single axle vehicle"),
  f13("Stop and go", "Vehicle stopped while driving through the WIM site"),
  f14("GVW above max Gross vehicle weight above specified value"),
  f15("GVW below min Gross vehicle weight below specified value"),
  f16("Axle load above max Axle load above specified value"),
  f17("Axle load below min Axle load below specified value");
  /**
   * For constants built from one string this holds the whole text, so f14 to f17 carry name and
   * description together.
   */
  public final String name;
  /**
   * The one-argument form uses the same text as both name and description.
   */
  WarningFlags(String name_desc) {
    this(name_desc, name_desc);
  }
  WarningFlags(String name, String desc) {
    this.name = name;
  }
}
