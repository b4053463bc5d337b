/*
 * Adds to station coordinates a distance, a distance change and the user name.
 */
package com.wellalin.traffic.common;

public class VehicleCountAssetLog extends StationCoordinates
{
  private static final long serialVersionUID = 1L;
  public double distanceKm;
  public double changeDistKm;
  public String userName;
}
