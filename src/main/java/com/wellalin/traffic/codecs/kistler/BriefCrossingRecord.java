/*
 * Holds one vehicle crossing record in public fields that other code fills by name, and converts
 * it into the shared Vehicle type. toVehicle parses the text timestamp, reduces the lane number to
 * its first digit, and converts length, gross mass and speed to metres, tonnes and km/h through
 * the record's own unit enums, so all three unit fields must be set first. getTime returns the
 * numeric StartTime field rather than the parsed text.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

import java.text.ParseException;

public class BriefCrossingRecord implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject {
  public long CrossingID;
  public String MetrologicalID;
  //2014-09-19T22:32:97.113
  public long StartTime;
  public String StartTimeStr;
  public int LaneNo;
  public String ErrorFlag, WarningFlag, ViolationFlag;
  public int Direction;
  public int MoveStatus;
  public double FrontToFront, BackToFront, Duration, VehicleLength;
  public double GrossWeight, LeftWeight, RightWeight;
  public double Velocity;
  public double WheelBase;
  public int AxlesCount;
  public int vClass;
  public KistlerWIMLoggerHeader.MassUnitEnum MassUnit;
  public KistlerWIMLoggerHeader.VelocityUnitEnum VelocityUnit;
  public KistlerWIMLoggerHeader.DistanceUnitEnum DistanceUnit;
  
  @Override
  public long getTime() {
    return StartTime;
  }
  
  // reads fixed character positions of StartTimeStr, milliseconds limited to three digits
  public long parseTime() throws ParseException {
    // Expects the yyyy-MM-ddTHH:mm:ss.SSS layout. A null string throws NullPointerException, a
    // string shorter than 23 characters throws StringIndexOutOfBoundsException, and a non-digit in
    // any part throws NumberFormatException.
    TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
    dte.year = Integer.parseInt(StartTimeStr.substring(0, 4));
    // The month is reduced by one, so "09" is stored as 8.
    dte.month = Integer.parseInt(StartTimeStr.substring(5, 7)) - 1;
    dte.day = Integer.parseInt(StartTimeStr.substring(8, 10));
    dte.hour = Integer.parseInt(StartTimeStr.substring(11, 13));
    dte.minute = Integer.parseInt(StartTimeStr.substring(14, 16));
    dte.second = Integer.parseInt(StartTimeStr.substring(17, 19));
    dte.millisecond = Integer.parseInt(StartTimeStr.substring(20, 23));
    dte.reCompute();
    return dte.getTimeInMillis();
  }
  
  /**
   * Differs from parseTime only in taking every character from index 20 on as milliseconds, so a
   * fraction ".5" gives 5 and ".1134" gives 1134.
   */
  public long parseTimeOld() {
    TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
    dte.year = Integer.parseInt(StartTimeStr.substring(0, 4));
    dte.month = Integer.parseInt(StartTimeStr.substring(5, 7)) - 1;
    dte.day = Integer.parseInt(StartTimeStr.substring(8, 10));
    dte.hour = Integer.parseInt(StartTimeStr.substring(11, 13));
    dte.minute = Integer.parseInt(StartTimeStr.substring(14, 16));
    dte.second = Integer.parseInt(StartTimeStr.substring(17, 19));
    dte.millisecond = Integer.parseInt(StartTimeStr.substring(20));
    dte.reCompute();
    return dte.getTimeInMillis();
  }
  
  public int getFirstLaneNo() {
    // Values of 10 or more are divided by ten, e.g. 23 gives lane 2 while 7 stays 7.
    return LaneNo < 10 ? LaneNo : LaneNo / 10;
  }

  @Override
  public Vehicle toVehicle() throws Exception {
    int laneNo = getFirstLaneNo();
    Vehicle result = new Vehicle();
    // The time is parsed from StartTimeStr; the StartTime field is not used here.
    result.setTime(parseTime());
    result.setLane(laneNo);
    result.setChannel(laneNo);
    result.setId(CrossingID);
    result.setVehicleClass(vClass);
    // A null DistanceUnit, MassUnit or VelocityUnit makes these calls throw NullPointerException.
    result.setLength(DistanceUnit.toMeters(VehicleLength));
    result.setGrossMass(MassUnit.toTonnes(GrossWeight));
    result.setSpeed(VelocityUnit.toKph(Velocity));
    return result;
  }
  
}
