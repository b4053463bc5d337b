/*
 * Plain holder for one parsed CSV row: timestamp in millis, lane, and that row's traffic
 * measurements.
 */
package com.caldelin.wim.flir;

public class TraficonCSVRec {
    public long Time;
    public int Lane;

    public int HeadWay;
    public int Concentration;
    public int Occupancy;
    public int Confidence;
    public int VehClass;
    public int vehicles;
    public int Gap;
    public int Speed;
}
