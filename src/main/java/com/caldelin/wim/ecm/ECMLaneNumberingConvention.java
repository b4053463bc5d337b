package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Works out a lane number and a direction for each channel/sensor of a cabinet.
 * <p>Each of the sensors on a cabinet becomes a separate logging position with its own location id.
 */
public class ECMLaneNumberingConvention {
 
  
  /**
   * Channels are 0-based, and two channels share each lane. Even channels take the cabinet
   * direction and odd channels the opposite one. For example, channel 5 gives lane 3 in the
   * opposite direction. numberOfLanes is not used. The result is {lane, direction code}.
   */
  public int[] getLaneDir(Compass cabinetDir, int numberOfLanes, int channelId) throws Exception {
    int []result = new int[2];
    boolean evenOrOdd = ((channelId % 2) == 0);
    
    /* The even channels take the same direction as the cabinet.
     * The lanes both advance every second channel.
     */
    result[0] = channelId/2+1;
    result[1] = evenOrOdd ? cabinetDir.code() : cabinetDir.getOppositeDirection();
    return result;
  }

  @SuppressWarnings("unused")
  private int[] wrongAdvice(Compass cabinetDir, int numberOfLanes, int channelId) throws Exception {
    int[] result = new int[2];
    int lanesInCabinetDir = (numberOfLanes/2);
    /* Lane numbering follows the channel in the
     * cabinet direction. Then goes in the other
     * direction when there are no more cabinet
     * lanes.
     */
    int channelDir = cabinetDir.code();
    int channelLane = channelId;
    if(channelId > lanesInCabinetDir) {
      channelLane = channelId-lanesInCabinetDir;
      channelDir = cabinetDir.getOppositeDirection();
    }
    result[0] = channelLane;
    result[1] = channelDir;
    return result;
  }
  /**
   * Adds one logging position per location id, numbered from channel 1. Four ids give channels 1
   * to 4 on lanes 1, 1, 2, 2.
   */
  public TrafficMonitoringStation toStation(int []locIds, Compass cabinetDir) throws Exception {
    TrafficMonitoringStation result = new TrafficMonitoringStation(0);
    for(int channel=0; channel<locIds.length; channel++) {
      int []laneDir = getLaneDir(cabinetDir, locIds.length, channel);
      Compass c = Compass.fromCode(laneDir[1]);
      LoggingPosition lp = result.addPosition(locIds[channel], channel+1, laneDir[0], null, null);
      lp.setDirection(c);
    }
    return result;
  }
}
