/*
 * Holds the fields of one ECM vehicle record and its axle records, and turns them into a Vehicle
 * in metric units. The caller fills in the fields, then calls buildAxleRecords once the axle
 * counts are set and fills each axle before calling toVehicle, which reads one axle record per
 * axle. The constructor flag selects the units: true means centimetres and tenths, false means
 * hundredths of a foot, tenths of a pound and mph.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Represents a vehicle record.
 * 
 **/
@SuppressWarnings("unused")
public class ECMRecord implements TrafficFileDecoder.VehicleRecordBuilder {
  /**
   * Day of the month.
   */
  public int DA;
  public int MO;
  public int YE;
  public int HO;
  public int MI;
  public int SE;
  /**
   * Hundredths of a second.
   */
  public int HU;
  /**
   * Vehicle sequence number.
   */
  public int VHNUML;
  public int VHNUMS;
  public int PZ;
  /**
   * Number of axles.
   */
  public int A2;
  /**
   * Number of axles, used in preference to the others when set.
   */
  public int A3;
  public int A1;
  public int DI;
  public int SN;
  public int LN;
  public int VAL;
  public int VIO1;
  public int VIO2;
  public int TC;
  public int CA; 
  public int ca; 
  public int SC; 
  public int GR41;
  public int GR85;
  public int GR81;
  public int PRVVHS;
  public int PRVVHMS;
  public int PRES;
  public int SPEE;
  public int VHVHDT;
  public int LENG_2;
  public int LENG_3;
  public int ESAL;
  public int TODT;
  public int TWT2;
  public int TWT1;
  public int TWT3;
  
  
  private ArrayList<ECMAxleRecord> axles = new ArrayList<ECMAxleRecord>();
  private boolean metricOrUSC;
  
  public ECMRecord(boolean metricOrUSC) {
    this.metricOrUSC = metricOrUSC;
  }
  @Override
  public Vehicle toVehicle() {
    // Channels above 8 produce no vehicle.
    if(LN > 8) return null;
    Vehicle result = new Vehicle(getNumAxles());
    result.setTime(getTime());
    result.setId(VHNUML);
    result.setChannel(LN);
    result.setVendorstatus(VAL);
    // Class 99 is reported as class 14.
    if(CA == 99) result.setVehicleClass(14);
    else result.setVehicleClass(CA);
    result.setVehicleClass2(ca);
   
    result.setSpeed(convertSpeed(metricOrUSC, SPEE)); 
    result.setLength(convertDistance(metricOrUSC,extractLength(LENG_2, LENG_3))); 
    // ESAL is held in hundredths.
    result.setESA(ESAL/100.0);
    result.setGrossMass(convertMass(metricOrUSC,extractWeight(TWT1, TWT2, TWT3)));
    
    ECMAxleRecord a;
    for(int idx=0; idx<result.numberOfAxles(); idx++) {
      a = getAxle(idx);
      result.getAxle(idx).setSpacing(convertDistance(metricOrUSC,a.DTXY));
      result.getAxle(idx).setMass(convertMass(metricOrUSC,extractWeight(a.WTY1, a.WTY2, a.WTY3))); 
    }
    return result;
  }
  public long getTime() {
    // A record with zero month and day gives time 0 instead of a date.
    if(MO==0 && DA == 0) return 0; // No date for this file
    // The record's month is 1-based while the calendar's is 0-based; hundredths times ten give
    // milliseconds.
    GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.fixY2K(YE), MO-1, DA, HO, MI, SE, HU*10);
    return gc.getTimeInMillis();
  }

  private double extractLength(int a, int b) { 
    return (a > b) ? a : b; 
  }
  /**
   * A positive third value wins. Otherwise the larger of the first two is used, so (120, 135, 0)
   * gives 135.
   */
  private double extractWeight(int a, int b, int c) {
    if(c > 0) return (double)c;
    return (a > b) ? a : b; 
  }
  private double convertMass(boolean metricOrUSC, double value) {
    if(metricOrUSC) return value/10.0; /* One decimal place */
    // Dividing tenths of a pound by 22.05 gives kilograms: 2205 gives 100.0.
    return value/22.05; /* USC is tenths of a pound */
  }
  private double METERS_PER_FOOT = 0.30479999999999996;
  private double convertDistance(boolean metricOrUSC, double value) {
    if(metricOrUSC) return value / 100.0; // Convert cm to meters
    // For example, 1000 hundredths of a foot give 10 feet, which is 3.048 m.
    return METERS_PER_FOOT * value / 100.0; // Convert hundredths of a foot to meters
  }
  private double convertSpeed(boolean metricOrUSC, double value) {
    /* Speed is already returned in km/h */
    if(metricOrUSC) return value / 1.0;
    return USCustomaryUnitFormatter.convertMPHToKPH(value);
  }

  /**
   * A positive A3 is used in preference to the others; otherwise the larger of A1 and A2 is used.
   */
  public int getNumAxles() { 
    if(A3 > 0) return A3;
    return (A1 > A2) ? A1 : A2;
  }
  
  /**
   * Replaces any earlier axle records with empty ones, one per axle from getNumAxles.
   */
  public void buildAxleRecords() {
    axles.clear();
    int numAxles = this.getNumAxles();
    for(int i=0; i<numAxles; i++) {
      ECMAxleRecord r = new ECMAxleRecord();
      axles.add(r); 
    }
  }
  public boolean isCar() { return CA <= 2; }
  public boolean isTruck() { return !isCar(); }
  public ECMAxleRecord getAxle(int index) { return axles.get(index); }
  public class ECMAxleRecord {
    public int DTXY;
    public int WTY2;
    public int WTY1;
    public int WTY3;
  }
}
