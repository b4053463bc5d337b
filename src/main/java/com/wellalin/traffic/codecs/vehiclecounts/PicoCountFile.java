/*
 * Holds the parsed contents of one PicoCount export: the header plus three observation lists for
 * raw hose hits, individual vehicles and interval tallies, each element reporting its time through
 * TimedObject. Decoders fill whichever lists their format carries.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.Vehicle;

import solvedex.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.List;

public class PicoCountFile {

  public final PicoCountHeader header = new PicoCountHeader();
  public final List<PicoCountHoseHit> hits = new ArrayList<>();
  public final List<PicoCountVehicle> vehicles = new ArrayList<>();
  public final List<PicoCountTally> tallies = new ArrayList<>();

  public long getFirstTime(){ //return 0 if all obs arrays are empty
    // Checks tallies first, then vehicles, then hits, and returns the time of the first element of
    // the first non-empty list.
    if(tallies.size()>0) return tallies.get(0).getTime();
    if(vehicles.size()>0) return vehicles.get(0).getTime();
    if(hits.size()>0) return hits.get(0).getTime();
    return 0;
  }

  public static class PicoCountHoseHit implements TimedObject{
    public boolean A_or_B; //true if hose A was hit, false if hose B was hit
    public long timestamp;
    @Override
    public long getTime(){
      return timestamp;
    }
  }

  public static class PicoCountVehicle extends Vehicle implements ArmadilloDecoder.VehicleDirectionConverter {
    public PicoCountVehicle(int naxles){
      super(naxles);
    }
    public String direction; //N,S,E,W
    @Override
    public Vehicle toVehicle() throws Exception {
      // The object already is a Vehicle, so it returns itself.
      return this;
    }
    @Override
    public Compass toCompass(){
      // Any exception thrown while parsing direction gives null instead of propagating.
      try{
        return Compass.fromString(direction);
      }catch (Exception ex){
        return null;
      }
    }

  }

  public static class PicoCountTally implements TimedObject{
    /**
     * The class array length is fixed here, so the caller must pass the number of class columns in
     * the data block.
     */
    public PicoCountTally(int numClasses){
      classes = new int[numClasses];
    }
    public long time;
    public int[] classes;
    public int total;
    @Override
    public long getTime(){
      return time;
    }
  }

}
