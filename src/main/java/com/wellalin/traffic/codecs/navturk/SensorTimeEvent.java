/*
 * Holds one decoded sensor line: the sensor number, the message time in milliseconds, the lane
 * counts per direction, and per-lane volume, speed and occupancy in VSO. Positive-direction lanes
 * come first, followed by negative-direction lanes. setLanes must run before setVSO or getVSO,
 * because VSO entries stay null until it fills them.
 */
package com.wellalin.traffic.codecs.navturk;

import com.wellalin.traffic.common.VSOTrafficFlowCount;

public class SensorTimeEvent
   {
   public final long MsgTime;
   public final int RtmsNo;
   
   public int lanesPos;
   public int lanesNeg;
   
   protected SensorTimeEvent(int rmsno, long time)
      {
      this.RtmsNo = rmsno;
      this.MsgTime = time;
      }
   
   public int numLanes() { return lanesPos + lanesNeg; }
   
   public void setLanes(int pos, int neg)
      {
      lanesPos = pos;
      lanesNeg = neg;
      for (int id=0;id<pos+neg;id++) VSO[id] = new VSOTrafficFlowCount();
      }
   
   public void setVSO(int id,int vol, int speedKph, int occPct)
      {
      VSO[id].Volume = vol;
      VSO[id].SpeedKph = speedKph;
      VSO[id].OccupancyPct = occPct;
      }
   
   /**
    * Fixed at eight slots, so setLanes with more lanes in total throws
    * ArrayIndexOutOfBoundsException.
    */
   public final VSOTrafficFlowCount[] VSO = new VSOTrafficFlowCount[8];
   
   public VSOTrafficFlowCount getVSO(boolean dir, int laneInDir)
      {
      // laneInDir is zero-based: with 3 positive lanes, negative lane 1 is at index 4.
      int absoluteLane = (dir ? 0 : lanesPos) + laneInDir;
      return VSO[absoluteLane];
      }
   
   public int numVehicles(boolean dir)
      {
      int result = 0;
      if (dir)
         {
         for (int i=0;i<lanesPos;i++) result += VSO[i].Volume; 
         }
      else
         {
         for (int i=lanesPos;i<(lanesPos+lanesNeg);i++) result += VSO[i].Volume; 
         }
      return result;
      }
   
   public int numVehicles()
      {
      return numVehicles(true) + numVehicles(false);
      }
   }
