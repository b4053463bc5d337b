/*
 * Plain holder for one axle's measured values, filled field by field by name.
 */
package com.wellalin.traffic.codecs.kistler;

public class CrossingRecordAxle {
  public int AxleID;
  public int AxleGroupID;
  public double AxleVelocity, AxleWeight, AxleLeftWeight, AxleRightWeight, AxleLRImbalance, AxleDistance;
}
