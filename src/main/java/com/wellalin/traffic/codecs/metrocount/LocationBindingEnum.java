/*
 * Strategies for mapping a decoded Metrocount vehicle record onto a station location ID, lane and
 * channel. Each constant's setupLocIds calls one setup method on the header's channelLocMap, and
 * its setLocInfo and getLocID then look up IDs in that same map. setLocInfo returns false when the
 * lookup gives -1, leaving the vehicle's location unset. dschannel falls back to dirlane when a
 * record has no direction field.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

public enum LocationBindingEnum {
  usefirstds{
    @Override
    public boolean setLocInfo(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh) {
      // Always uses dataset 0's lane and ignores the record's own lane and dataset. If both AB and
      // BA are in use, channel 2 overwrites channel 1.
      Dataset dataset=header.getDS(0);
      int locid=header.channelLocMap.getLocID(dataset.Direction.lane);
      if(locid==-1) {
        return false;
      }
      veh.setLocId(locid);
      if(header.directionInfo.usingChannel(CHANNEL_DIR.AB)){
        veh.setChannel(1);
      }
      if(header.directionInfo.usingChannel(CHANNEL_DIR.BA)){
        veh.setChannel(2);
      }
      return true;
    }
    @Override
    public void setupLocIds(MetrocountHeader header, TrafficMonitoringStation station) throws Exception {
      header.channelLocMap.setupLocIds_LanesAreChannels(station);
    }
    @Override
    public int getLocID(MetrocountHeader_ChannelLocMap channelLocMap, int channelID) {
      // Returns location 0 for any channel.
      return 0;
    }
  },
  dschannel{
    @Override
    public boolean setLocInfo(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh) {
      if(mcRec.direction!=null){
        return setLocInfoFromDirectionField(header, mcRec, veh);
      }
      return dirlane.setLocInfo(header, mcRec, veh);
    }
    @Override
    public void setupLocIds(MetrocountHeader header, TrafficMonitoringStation station) throws Exception {
      header.channelLocMap.setupLocIds_DirectionsOnly(station);
    }
    @Override
    public int getLocID(MetrocountHeader_ChannelLocMap channelLocMap, int channelID) {
      CHANNEL_DIR channel= CHANNEL_DIR.fromChannelID(channelID);
      return channelLocMap.getLocID(channel,0);
    }

    private boolean setLocInfoFromDirectionField(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh) {
      // With fewer than two directions in use, a record that is not in the forward direction is
      // marked reverse on the record itself.
      if(header.directionInfo.directionsInUse()<2 && !mcRec.direction.isForwardDirection){
        mcRec.status.isReverse=true;
      }
      int datasetID=mcRec.ds;
      // With a single dataset, the latest dataset ID replaces the record's ds value. The lane
      // comes from the record when positive, otherwise from that dataset's direction.
      if(header.numberOfDataSets()==1){
        datasetID=header.getLatestDatasetID();
      }

      int _lane=mcRec.lane>0? mcRec.lane: header.getDS(datasetID).Direction.lane;
      int locid=header.channelLocMap.getLocID(mcRec.direction, datasetID);
      if(locid==-1) {
        return false;
      }
      veh.setLocId(locid);
      veh.setLane(_lane);
      veh.setChannel(mcRec.direction.getChannelID());
      return true;

    }
  },
  dirlane{
    @Override
    public boolean setLocInfo(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh) {
      if(mcRec.directionLane!=null){
        int lane=getLane(header, mcRec);
        int locid= header.channelLocMap.getLocID(mcRec.directionLane.dir, lane);
        if(locid==-1) {
          return false;
        }
          veh.setLocId(locid);
          // Channel is set to the lane number rather than a direction channel ID.
          veh.setChannel(lane);
          return true;
      }else{
        return false;
      }
    }

    @Override
    public void setupLocIds(MetrocountHeader header, TrafficMonitoringStation station) throws Exception {
      header.channelLocMap.setupLocIds_DirectionsOnly(station);
    }

    @Override
    public int getLocID(MetrocountHeader_ChannelLocMap channelLocMap, int channelID) {
      CHANNEL_DIR channel= CHANNEL_DIR.fromChannelID(channelID);
      return channelLocMap.getLocID(channel,0);
    }

  },
  lane{
    @Override
    public boolean setLocInfo(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh) {
      int lane=getLane(header, mcRec);
      int locid=header.channelLocMap.getLocID(lane);
      if(locid==-1){
        return false;
      }
      veh.setLocId(locid);
      veh.setChannel(lane);
      return true;
    }
    @Override
    public void setupLocIds(MetrocountHeader header, TrafficMonitoringStation station) throws Exception {
      header.channelLocMap.setupLocIds_LanesOnly(station);
    }
    @Override
    public int getLocID(MetrocountHeader_ChannelLocMap channelLocMap, int channelID) {
      // channelID indexes the lane table directly, so it must lie within _laneLocID's bounds.
      return channelLocMap._laneLocID[channelID];
    }
  },


  ;
  /**
   * Shared by dirlane and lane, using the same dataset and lane choice as dschannel's direction
   * path; e.g. lane 0 on the record falls back to the dataset's lane.
   */
  protected int getLane(MetrocountHeader header, MetrocountVehicleRec mcRec) {
    int datasetID=mcRec.ds;
    if(header.numberOfDataSets()==1){
      datasetID=header.getLatestDatasetID();
    }
    return mcRec.lane>0? mcRec.lane: header.getDS(datasetID).Direction.lane;
  }

  public abstract void setupLocIds (MetrocountHeader header, TrafficMonitoringStation station) throws Exception ;

  public abstract boolean setLocInfo(MetrocountHeader header, MetrocountVehicleRec mcRec, Vehicle veh);

  public abstract int getLocID(MetrocountHeader_ChannelLocMap channelLocMap, int channelID);
}
