package com.wellalin.traffic.common;

/**
 *  Wrapper for carrying station groups specific to a station.
 *
 *  One station may belong to several groups.<br>
 */
public class TrafficMonitoringStationPlusGroups
{
  public TrafficMonitoringStationPlusGroups(TrafficMonitoringStation stn) {
    this.station = stn;
  }
  
  public TrafficMonitoringStationPlusGroups() {}
  
  public TrafficMonitoringStation station;
  
  public SiteGroupList allGroups;
  
  /**
   * @param startTime currently being processed
   * @return the earlier of the date variable passed in and the valid date of the station,
   * or the date passed in if the station has no valid date.
   */
  public long getStationValidDate(long startTime)
  {
    if (!station.validDateIsSet()) return startTime;
    return startTime > station.getValidDate() ? station.getValidDate() : startTime;
  }
  
  /**
   * @param groupname
   * @return true if the station doesn't have a group with that name.
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean hasNotGroup(String groupname)
  {
    // With no group list this also returns false, so hasNotGroup and hasGroup are not opposites
    // when allGroups is null.
    if(allGroups == null) return false;
    return (allGroups.get(groupname) == null);
  }
  
  public boolean hasGroup(String groupname)
  {
    if(allGroups == null) return false;
    return (allGroups.get(groupname) != null);
  }
  public SiteGroup primaryRegion;

  public String getClientID() { return station.getClientID(); }
  public int getId()          { return station.getId(); }
  
  public boolean isShortTermMonitoring() { return station.isShortTermMonitoring(); }
  
  public boolean isWIMStation() { return station.isWIMStation(); }
  
  public int getMethodOfTrafficVolumeCounting() { return station.getMethodOfTrafficVolumeCounting();}
}
