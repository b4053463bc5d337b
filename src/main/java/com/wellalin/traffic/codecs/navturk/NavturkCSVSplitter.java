/*
 * Turns a semicolon-separated sensor export into hourly tally files, one per sensor. decodeSensor
 * reads the file line by line, skips the first line, and parses each remaining line into a
 * SensorTimeEvent. Events that carry vehicles go to SensorVehReceiverTallyImpl, which groups them
 * by sensor number, then by calendar day and hour, and sums volume, speed and occupancy per lane.
 * split then walks each sensor's days in date order, turns every hour into an HourlyTallyRecord
 * and writes one output named by the sensor's zero-padded number. Lanes are numbered from 1, with
 * positive-direction lanes first and negative-direction lanes after them.
 */
package com.wellalin.traffic.codecs.navturk;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.VSOTrafficFlowCount;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class NavturkCSVSplitter extends MultiStationTrafficFileDecoder
   {
   @Override
   public TrafficFileDecoderInfo getInfo() 
   {
   TrafficFileDecoderInfo result = 
      new TrafficFileDecoderInfo(this);
   
   result.setVendor(EquipmentVendor.Navturk);
   result.description = "Navturk Sensor Data";
   result.device = "Various";
   result.key = "navturkcsvsplit";
   
   result.dataTypes.setClassVolumeStandardProperties();
   
   return result;
   }

   @Override
   public int split(File rawTrafficDataFile, File destinationFolder,WimnetProgressMeter.MeterCounter meterCounter) throws Exception 
   {
   int result = 0;
   
   // The return value is not checked, so an existing folder is written into as is.
   destinationFolder.mkdir();
   
   // The whole file is decoded before any output is written, giving one entry per distinct sensor
   // number in HashMap order.
   Iterable<SensorVehEventTallies> sensors = decodeSensors(rawTrafficDataFile);
   
   for (SensorVehEventTallies tallies : sensors)
      {
      // Counts sensors written, and this count is the returned total.
      result++;  
      
      WellalinPRNData data = super.createWellalinPRNData("wellalin", 60, rawTrafficDataFile.getName());
      
      // Channel IDs run across both directions. With 2 positive and 3 negative lanes, positive
      // lanes become channels 1-2 and negative lanes 3-5, while the second setTo argument restarts
      // at 1 for each direction. Both counts come from the sensor's first event.
      int chID = 1;
      
      for (int i=0;i<tallies.numberOfLanes(true);i++)
         {
         data.header.S.addChannel(chID).setTo(-1, i+1, false);
         chID++;
         }
      
      for (int i=0;i<tallies.numberOfLanes(false);i++)
         {
         data.header.S.addChannel(chID).setTo(-1, i+1, false);
         chID++;
         }
      
      // The three fields match the values toTallies fills in: vehicle count, speed and occupancy.
      data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
      data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
      data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
   
      ArrayList<HourlyTallyRecord> htrs = new ArrayList<HourlyTallyRecord>();
      
      toTallies(tallies,htrs);
      
      data.addHTR(htrs);
      
      super.writeWellalinPRNData(toStationID(tallies.RTMSID), data, destinationFolder);
      }
   
   return result;
   }
   
   /**
    * Left-pads the sensor number with zeros to four digits: 7 gives "0007", 42 gives "0042", and
    * 12345 stays "12345".
    */
   private String toStationID(int rtms)
      {
      if (rtms < 10) return "000"+rtms;
      if (rtms < 100) return "00"+rtms;
      if (rtms < 1000) return "0"+rtms;
      return Integer.toString(rtms);
      }
   
   /**
    * Appends 24 records per day, with days in ascending order because the tallies iterator sorts
    * them.
    */
   private void toTallies(SensorVehEventTallies tallies, List<HourlyTallyRecord> htrs)
      {
      for (SensorVehEventDay day : tallies)
         {
         final int minCh = 1;
         // The channel range comes from the lane counts of the first event on that day.
         final int maxCh = day.numberOfLanes();
         
         HourlyTallyRecord[] hourTly = new HourlyTallyRecord[24];
         
         for (int h=0;h<hourTly.length;h++)
            {
            // Each record starts at the day's midnight plus h hours, so h=3 starts at midnight + 3
            // * MSEC_IN_HOUR.
            hourTly[h] = new HourlyTallyRecord(day.day + (TimeUtils.MSEC_IN_HOUR * h), minCh, maxCh);
            
            for (int absLane=1;absLane<(maxCh+1);absLane++)
               {
               // absLane uses the same 1-based numbering as the channel IDs that split assigns.
               VSOTrafficFlowCount vso = day.hours[h].getAvgFlowCounts(absLane);
               
               WimnetTally summary = hourTly[h].getHourlyChannelTally(absLane).getHourlySummary();
               
               summary.setVehCount(vso.Volume);
               
               // Speed and occupancy are set only when the averaged count reports occupancy;
               // otherwise only the volume is recorded.
               if (vso.hasOccupancy())
                  {
                  summary.setAvgOccupancyPct(vso.OccupancyPct);
                  summary.setAvgSpeed(vso.SpeedKph);
                  }
               
               }
            
            htrs.add(hourTly[h]);
            }
         }
      }

   @Override
   public StationList readStations(File rawTrafficDataFile) throws Exception 
   {
   // Returns an empty list, because stations appear only while splitting, taken from the sensor
   // numbers in the data.
   return new StationList();
   }

   public Iterable<SensorVehEventTallies> decodeSensors(File f) throws Exception
      {
      // The receiver's test always returns true, so the whole file is read.
      SensorVehReceiverTallyImpl result = new SensorVehReceiverTallyImpl();
      decodeSensor(f,result);
      return result;
      }
   
   /**
    * Reads fixed character positions instead of a pattern: year 0-3, month 5-6, day 8-9, hour
    * 11-12, minute 14-15, second 17-18 and milliseconds 20-22. The separators may therefore be any
    * single character. Month is made zero-based for Calendar, so "03" becomes 2. A string that is
    * too short throws StringIndexOutOfBoundsException, which decodeSensor catches.
    */
   public static long decodeUTC(String dateTime)
      {
      TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
      
      dte.year = Integer.parseInt(dateTime.substring(0,4));
      dte.month = Integer.parseInt(dateTime.substring(5,7)) - 1;
      dte.day = Integer.parseInt(dateTime.substring(8,10));
      dte.hour = Integer.parseInt(dateTime.substring(11,13));
      dte.minute = Integer.parseInt(dateTime.substring(14,16));
      dte.second = Integer.parseInt(dateTime.substring(17,19));
      dte.millisecond = Integer.parseInt(dateTime.substring(20,23));
      
      dte.reCompute();
      return dte.getTimeInMillis();
      }
   
   /**
    * Returns the number of lines read after the first, including lines that failed to parse or had
    * no vehicles. When the receiver returns false, it stops and returns the count so far. Lines
    * with bad numbers or too few fields are counted in errors and skipped. Other exceptions
    * propagate once the reader is closed.
    */
   public int decodeSensor(File f, Predicate<SensorTimeEvent> receiver) throws Exception
      {
      int result = 0;
      int errors = 0;
      
      BufferedReader reader = new BufferedReader(new FileReader(f));        
      try
         {
         // the first line is skipped
         String line = reader.readLine();
          
         for (line = reader.readLine(); line != null; line = reader.readLine())
            {
            result++;
            try
               {
               SensorTimeEvent vehEvent = decodeSensorTimeEvent(line);
               // Events with zero total volume never reach the receiver, so they create no sensor
               // entry and add nothing to any average.
               if (vehEvent.numVehicles() > 0 && !receiver.test(vehEvent)) return result;
               }
            catch(NumberFormatException | IndexOutOfBoundsException ex) { errors++; }
            }
         }
      finally { reader.close(); }
      
      return result;
      }

   private SensorTimeEvent decodeSensorTimeEvent(String line) throws Exception
      {
      // Field layout by index: 0 is the timestamp, 1 the sensor number, and 3 and 4 the positive
      // and negative lane counts. For each lane id, speed sits at 5+id, volume at 15+id and
      // occupancy at 23+id.
      String[] fields = StringTool.split(line,';');
      
      SensorTimeEvent result = new SensorTimeEvent(Integer.parseInt(fields[1]), decodeUTC(fields[0]));
      
      // More than eight lanes in total overflows SensorTimeEvent's VSO array, and the line is
      // rejected as a parse error.
      result.setLanes(Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
      
      for (int id=0;id<result.numLanes();id++)
         {
         // The header fields must parse or the whole line is rejected, but a missing or
         // non-numeric per-lane value just becomes 0.
         int vol = 0, speedKph = 0, occPct = 0;
         
         try { vol = Integer.parseInt(fields[15+id]); } catch(Exception ex) { };
         
         try { speedKph = Integer.parseInt(fields[5+id]); } catch(Exception ex) { };
         
         try { occPct = Integer.parseInt(fields[23+id]); } catch(Exception ex) { };
         
         result.setVSO(id,vol,speedKph,occPct);
         }
      
      return result;
      }

   static class SensorVehReceiverTallyImpl implements Predicate<SensorTimeEvent>, Iterable<SensorVehEventTallies>
      {
      /**
       * Keyed by sensor number, with one tallies object created on that sensor's first event.
       */
      private final Map<Integer,SensorVehEventTallies> result = new HashMap<Integer,SensorVehEventTallies>();

      @Override public boolean test(SensorTimeEvent vehEvent) 
         {
         SensorVehEventTallies byid = result.get(vehEvent.RtmsNo);
         if (byid == null)
            {
            byid = new SensorVehEventTallies(vehEvent.RtmsNo);
            result.put(vehEvent.RtmsNo,byid);
            }
         byid.addEvent(vehEvent);
         return true; 
         }

      @Override public Iterator<SensorVehEventTallies> iterator() 
         {
         return result.values().iterator();
         }
      }
   
   public static class SensorVehEventTallies implements Iterable<SensorVehEventDay>
      {
      /**
       * Keyed by the event day's midnight in milliseconds.
       */
      private final HashMap<Long,SensorVehEventDay> dailyVolumes = new HashMap<Long,SensorVehEventDay>();
      
      public final int RTMSID;
      
      private SensorVehEventTallies(int id)
         {
         this.RTMSID = id;
         }
      
      public int days() { return dailyVolumes.size(); }
      
      /**
       * Sums one direction's volume over every hour of every day.
       */
      public int vehicles(boolean posOrNeg)
         {
         int result = 0;

         for (SensorVehEventDay sed : dailyVolumes.values())
            {
            result += sed.vehicles(posOrNeg ? true : false);
            }
         
         return result;
         }
      
      /**
       * Set by the first addEvent, which test always calls right after construction, and fixes the
       * lane counts that numberOfLanes reports.
       */
      private SensorTimeEvent firstEvent;
      
      public void addEvent(SensorTimeEvent event)
         {
         if (firstEvent == null) firstEvent = event;
         
         // The hour is read before the calendar is reset to midnight; both use the zone of the
         // calendar from TimeUtils.newCalendar.
         GregorianCalendar gc = TimeUtils.newCalendar(event.MsgTime);
         int hour = gc.get(Calendar.HOUR_OF_DAY);
         
         TimeUtils.resetMidnight(gc);
         
         SensorVehEventDay hourlyVols = dailyVolumes.get(gc.getTimeInMillis());
         if (hourlyVols == null) 
            { 
            // A day's lane counts come from its first event.
            hourlyVols = new SensorVehEventDay(gc.getTimeInMillis(),event.lanesPos,event.lanesNeg);
            dailyVolumes.put(hourlyVols.day, hourlyVols); 
            }
         
         hourlyVols.addEvent(hour,event);
         }
      
      public Iterator<SensorVehEventDay> iterator()
         {
         // Copies and sorts the days so they come in ascending midnight order, whatever order the
         // HashMap holds them in.
         ArrayList<SensorVehEventDay> result = new ArrayList<SensorVehEventDay>();
         
         for (SensorVehEventDay day : dailyVolumes.values())
            {
            result.add(day);
            }
         
         Collections.sort(result);
        
         return result.iterator();
         }

      public int numberOfLanes(boolean posOrNeg)
         {
         return  posOrNeg ? firstEvent.lanesPos : firstEvent.lanesNeg; 
         }
      }
   
   public static class SensorVehEventDay implements Comparable<SensorVehEventDay>
      {
      public final long day;
      /**
       * One slot per HOUR_OF_DAY value 0-23, all created up front, so an hour with no events
       * yields zero sums.
       */
      public final SensorVehEventHour[] hours = new SensorVehEventHour[24];
      
      public final int lanesPos;
      public final int lanesNeg;
      
      public int numberOfLanes() { return lanesPos + lanesNeg; }
      
      public SensorVehEventDay(long d,int lanesPos,int lanesNeg)
         {
         this.day = d;
         for (int h=0;h<hours.length;h++)
            {
            hours[h] = new SensorVehEventHour(lanesPos,lanesNeg);
            }
         this.lanesPos = lanesPos;
         this.lanesNeg = lanesNeg;
         }
      
      public void addEvent(int hour, SensorTimeEvent event)
         {
         // absLane is 1-based, while event.VSO is 0-based.
         for (int absLane=1;absLane<=numberOfLanes();absLane++) hours[hour].add(absLane, event.VSO[absLane-1]);
         }
      
      public int vehicles(boolean posOrNeg)
         {
         int result = 0;
         
         for (int h=0;h<hours.length;h++)
            {
            result += posOrNeg ? hours[h].volume(true) : hours[h].volume(false);
            }
         return result;
         }

      @Override public int compareTo(SensorVehEventDay o)
         {
         // Compares the values instead of subtracting them, so a long difference is never squeezed
         // into an int.
         if (this.day == o.day) return 0;
         return (this.day > o.day) ? 1:-1;
         }
      }
   
   public static class SensorVehEventHour
      {
      /**
       * Running per-lane sums, one array per direction.
       */
      private final PeriodicSummary[] posSum, negSum;
      
      private SensorVehEventHour(int lanesPos, int lanesNeg)
         {
         this.posSum = new PeriodicSummary[lanesPos];
         for (int lane=0;lane<lanesPos;lane++) this.posSum[lane] = new PeriodicSummary();
         
         this.negSum = new PeriodicSummary[lanesNeg];
         for (int lane=0;lane<lanesNeg;lane++) this.negSum[lane] = new PeriodicSummary();
         }
      
      private PeriodicSummary getVSOSum(int absLane)
         {
         // Maps a 1-based lane across both arrays. With 2 positive and 3 negative lanes, lane 1
         // maps to posSum[0], lane 3 to negSum[0] and lane 5 to negSum[2].
         return absLane > posSum.length ? negSum[absLane-posSum.length-1] : posSum[absLane-1];
         }

      public VSOTrafficFlowCount getAvgFlowCounts(int absLane)
         {
         VSOTrafficFlowCount result = new VSOTrafficFlowCount();
         
         PeriodicSummary summedValues = getVSOSum(absLane);
         
         result.Volume = summedValues.Volume;
         // The guards avoid division by zero, and skipped fields keep the defaults of the new
         // VSOTrafficFlowCount.
         if (summedValues.Volume > 0) result.SpeedKph = summedValues.getAvgSpeedKph();
         if (summedValues.countRecs > 0) result.OccupancyPct = summedValues.getAvgOccupancy();
 
         return result;
         }

      public int numberOfLanes() { return posSum.length + negSum.length; }
      
      public int volume(boolean dir)
         {
         int result = 0;
         PeriodicSummary[] lanes = dir ? posSum : negSum;
         for (PeriodicSummary vfc : lanes) result += vfc.Volume;
         return result;
         }

      public void add(int absLane,VSOTrafficFlowCount vso)
         {
         PeriodicSummary summedLaneVSO = getVSOSum(absLane);
         
         // countRecs counts every event added for the lane, including ones where this lane had
         // zero volume. Occupancy is therefore averaged over events, while the speed sum is
         // divided by volume.
         summedLaneVSO.countRecs++;
         summedLaneVSO.Volume += vso.Volume;
         summedLaneVSO.SpeedSumKph += vso.SumOfSpeeds();
         summedLaneVSO.SumOccupancyPct += vso.OccupancyPct;
         }
      }
   
   public static class PeriodicSummary
      {
      public int Volume;
      public int SpeedSumKph;
      public int countRecs;
      public double SumOccupancyPct;
      
      public double getAvgSpeedKph() { return SpeedSumKph / Volume; }
      /**
       * Three records with occupancy 10, 20 and 30 give 60 / 3 = 20.0.
       */
      public double getAvgOccupancy() { return SumOccupancyPct / countRecs; }
      }
   
   }
