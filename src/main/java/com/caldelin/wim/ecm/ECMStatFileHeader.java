/*
 * Holds header values read from an ECM statistical file: the description, data flags, station
 * numbers, lane order and a date with a two-digit year. It turns them into times and a
 * TrafficMonitoringStation with fixed continuous classification and WIM settings.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class ECMStatFileHeader  {

  public String description;
  public String StatisticalVersion_Firmware;
  public char DataSeparator;
  public int classData;
  public int speedData;
  public int weightData;
  public int statisticsData;
  private int laneOrder[] = new int[8];
  /**
   * Each accepted call adds one to the lane count, even a repeat for the same index. A zero lane
   * id is ignored except at index 0, so (0,0), (1,2), (2,0) give two lanes. The index must be from
   * 0 to 7.
   */
  public void setLaneOrder(int index, int laneId) { 
    if(index > 0 && laneId == 0) return;
    laneOrder[index] = laneId;
    numberOfLanes++;
  }
  public int getLaneOrder(int index) { return laneOrder[index]; }
  
  private int numberOfLanes = 0;
  private int startClassSpeed;
  private int endClassSpeed;
  private int classIntervalSpeed;
  private String CHOIXPAvalue;
  private String QuartUsedWithCHOIXPA;
  
  public String stationNumber;
  public String stationNumberCPU;
  public int year2Digit;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  
  /**
   * Parsing drops leading zeros, so "007" gives "7". A non-numeric or null number is returned
   * unchanged, because the parse exception is caught.
   */
  public String getStationIDAsInt(boolean stationIdIsCPUOrStationNumber) {
    String sID = (stationIdIsCPUOrStationNumber) ? stationNumberCPU : stationNumber;
    try {
      return Integer.toString( Integer.parseInt(sID));
    } catch(Exception ex) {
      return sID;
    }
  }
  /**
   * Combines the header's date and time of day into milliseconds, with the two-digit year widened
   * by fixY2K.
   */
  public long getLastVehicleTime() {
    int year = TimeUtils.fixY2K(year2Digit);
    return TimeUtils.newCalendar(year, month-1, day, hour, minute, second, 0).getTimeInMillis();
  }
  /**
   * The first tally time is midnight at the start of the header date.
   */
  public long getFirstTallyTime() {
    return getDate();
  }
  public long getDate() {
    int year = TimeUtils.fixY2K(year2Digit);
    return TimeUtils.newCalendar(year, month-1, day, 0, 0, 0, 0).getTimeInMillis();
  }
  // Data report
  public boolean hasClassData() { return classData > 0; }
  public boolean hasSpeedData() { return speedData > 0; }
  public boolean hasWeightData() { return weightData > 0; }

  
  /**
   * The station gets this header's lane count, the client id from getStationIDAsInt, and the
   * description.
   */
  public TrafficMonitoringStation toStation(boolean stationIdIsCPUOrStationNumber) {
    TrafficMonitoringStation result = new TrafficMonitoringStation(numberOfLanes());
    result.setClientID(getStationIDAsInt(stationIdIsCPUOrStationNumber));
    result.setDescription(description);
    result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
    result.setIsShortOrContinuousMonitoring(false, true);
    result.setVolClassWIM(true, true, true, true);
    result.setVehicleClassifier("fhwaschemef");
    return result;
  }
  public int numberOfLanes() { return numberOfLanes; }
  /**
   * The class count is fixed at 14 whatever the file contains.
   */
  public int numberOfClasses() { return 14; }
}
