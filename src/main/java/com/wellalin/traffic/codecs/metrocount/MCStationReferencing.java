/*
 * Strategies for deriving a station's client ID and, for some constants, its direction, location
 * or road fields from a Metrocount header, the input file and decoder switches. setThings applies
 * a strategy to the station and, except in donothing, calls getStationID. The default getStationID
 * returns the latest dataset's station ID.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;

import java.io.File;

public enum MCStationReferencing {
  donothing{

    @Override
    public void setThings(TrafficMonitoringStation station, MetrocountHeader header, File inputFile, DecoderConfigurationData decoderConfig) {
      return;
    }
  },
  checkprops{
    @Override
    public void setThings(TrafficMonitoringStation result, MetrocountHeader header, File f, DecoderConfigurationData decoderConfig) {
      result.setClientID(getStationID(header, f, decoderConfig));
      // Switch 'D' picks the direction source: 1 parses the individual line's direction text, 2
      // uses the profile's first AB compass, and any other value leaves position 0 untouched.
      int useDirectionFrom=decoderConfig.getEnumeratedSwitch('D', 0);
      switch(useDirectionFrom) {
        case 1:
          Compass c=Compass.fromString(header.individualLine.Direction);
          result.getPosition(0).setDirection(c);
          break;
        case 2:
          Compass cc=header.profile.Direction.getFirst_ABCompass();
          result.getPosition(0).setDirection(cc);
          break;
      }
    }

    @Override
    public String getStationID(MetrocountHeader header, File f, DecoderConfigurationData decoderConfig) {
      // Switch 'S' picks the ID source and 'E' its length. Source 1 takes a file name prefix, by
      // default dropping the last 5 characters, so a 12-character name gives 7. Source 2 takes the
      // first 16 characters of the station line by default, and substring throws on shorter text.
      // Other values fall back to the default.
      int useStationIdFrom=decoderConfig.getEnumeratedSwitch('S', 0);
      int lengthOfStationId=decoderConfig.getEnumeratedSwitch('E', 0);
      switch(useStationIdFrom) {
        case 1:
          String n=f.getName();
          if(lengthOfStationId==0){
            lengthOfStationId=n.length()-5;
          }
          String stationId = n.substring(0, lengthOfStationId);
          return stationId;
        case 2:
          if(lengthOfStationId==0){
            lengthOfStationId=16;
          }
          stationId = header.individualLine.Station.substring(0, lengthOfStationId);
          return stationId;
      }
      return super.getStationID(header, f, decoderConfig);
    }
  },
  taps{
    @Override
    public void setThings(TrafficMonitoringStation station, MetrocountHeader header, File inputFile, DecoderConfigurationData decoderConfig) {
      station.setLatLng(0,0);
      station.setClientID(getStationID(header, inputFile, decoderConfig));
      // The road is split on underscores: "A_B_C" gives road A, description B and city C, while
      // "A_B" gives road A and description B. Any further underscores stay in the city.
      String road=station.getRoad();
      if(road!=null){
        int pos_=road.indexOf('_');
        if(pos_>-1){
          station.setRoad(road.substring(0, pos_));
          String desc=road.substring(pos_+1);
          pos_=desc.indexOf('_');
          if(pos_>-1){
            station.setDescription(desc.substring(0, pos_));
            station.setCity(desc.substring(pos_+1));
          }else{
            station.setDescription(desc);
          }
        }
      }
    }
    @Override
    public String getStationID(MetrocountHeader header, File f, DecoderConfigurationData decoderConfig){
      // The client ID is the station ID up to its first underscore.
      String clientID=header.getLatestDataset().getStationDescription().stationid;
      int pos_=clientID.indexOf('_');
      if(pos_>-1){
        return clientID.substring(0,pos_);
      }
      return clientID;
    }
  },

  rmsnsw{
    @Override
    public void setThings(TrafficMonitoringStation station, MetrocountHeader header, File inputFile, DecoderConfigurationData decoderConfig) {
      station.setClientID(getStationID(header, inputFile, decoderConfig));
    }
    @Override
    public String getStationID(MetrocountHeader header, File f, DecoderConfigurationData decoderConfig){
      // Strips a trailing NB, SB, EB or WB, with or without a following L1 or L2; e.g. "X12NBL1"
      // becomes "X12". The first direction that matches wins.
      String defaultStationID =header.getLatestDataset().getStationDescription().stationid;
      String[] nesw=new String[]{"NB", "SB", "EB", "WB"};
      for(String d: nesw){
        if(defaultStationID.endsWith(d)){

          return defaultStationID.substring(0,defaultStationID.length()-2);
        }else if(defaultStationID.endsWith(d+"L1") || defaultStationID.endsWith(d+"L2")){

          return defaultStationID.substring(0,defaultStationID.length()-4);
        }
      }
      return defaultStationID;
    }
  };
  abstract public void setThings(TrafficMonitoringStation station, MetrocountHeader header, File inputFile, DecoderConfigurationData decoderConfig);

  public String getStationID(MetrocountHeader header, File f, DecoderConfigurationData decoderConfig) {
    return header.getLatestDataset().getStationDescription().stationid;
  }
}
