/*
 * Holds one parsed Tetryon CSV in memory: a header with a description and from/to dates kept as
 * split month/day/year strings, and a list of per-vehicle records filled in order by the decoder's
 * line receiver. Times are built from those strings on each getter call, so bad fields fail only
 * when read. getEndHour merges the header end date with the latest record time, and laneIDs
 * reduces the records to one lane/direction entry per channel ID.
 */
package com.wellalin.traffic.codecs.houstonradar;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class TetryonCSVFile{
    public File source;
    public static class TetryonCSVHeader{	        
   
        public String Description;
        public String[] fromDate;
        public String[] toDate;
        
        public String getStationID(){
            return Description;
        }
        /**
         * fromDate holds month, day and year in that order; the month is reduced by one because
         * Calendar months start at zero, and the hour is fixed at 0.
         */
        public GregorianCalendar getStartDate(){
           return RawFmtUtils.newGregorianCalendar(
           Integer.parseInt(fromDate[2]),
           Integer.parseInt(fromDate[0])-1,
           Integer.parseInt(fromDate[1]),
           0);
        }
        public GregorianCalendar getEndDate(){
            return RawFmtUtils.newGregorianCalendar(
            Integer.parseInt(toDate[2]),
            Integer.parseInt(toDate[0])-1,
            Integer.parseInt(toDate[1]),
            0) ;
        }
    }
    
    public enum DirectionEnum {undefined,left,right}
    
    public static class LaneDirectionRecord{
        public int getChannelID(){
            // Direction ordinal times ten plus lane plus one, e.g. lane 0 right gives 2*10+1 = 21
            // and lane 2 left gives 10+3 = 13.
            return Direction.ordinal() * 10 + (Lane+1);
        }
        public int Lane;
        public DirectionEnum Direction;
        @Override
        public String toString(){
            return ((Lane<0) ? ("Invalid lane") : ("Lane "+Lane)   ) + " " + Direction.name();
        }
    }
    
    public static class TetryonCSVRecord{
        public final LaneDirectionRecord LaneDirection = new LaneDirectionRecord();
        /**
         * Date_MDY gives year, zero-based month and day, Time_HMS[0] the hour; minutes and seconds
         * are set afterwards. Both arrays are parsed again on every call.
         */
        public GregorianCalendar getTime(){
            GregorianCalendar result = RawFmtUtils.newGregorianCalendar(
            Integer.parseInt(Date_MDY[2]),
            Integer.parseInt(Date_MDY[0])-1,
            Integer.parseInt(Date_MDY[1]),
            Integer.parseInt(Time_HMS[0])) ;
            result.set(Calendar.MINUTE,Integer.parseInt(Time_HMS[1]));
            result.set(Calendar.SECOND,Integer.parseInt(Time_HMS[2]));
            return result;            
        }
        public String[] Date_MDY;
        public String[] Time_HMS;
        public long ID;
        public int LocationNo;
        public int IntervalNo;
        public int SpeedKph;
        public int LengthCm;
        public long Start;
        public String DirectionStr;
    }
    
   public final TetryonCSVHeader header = new TetryonCSVHeader();
   public final List<TetryonCSVRecord> body =  new ArrayList<TetryonCSVRecord>() ;
   
    /**
     * Starts from the header end date at midnight. If any record is later, the latest record time
     * is rounded up to where its tally belongs: 14:35 becomes 15:00, while 22:10 or 23:50 become
     * midnight of the next day. With no later records the end date is returned unchanged.
     */
    public long getEndHour(){
        long result = header.getEndDate().getTimeInMillis(); 
        boolean hadExtraVehicles = false;
        // The recorded hour beyond the requested time period
        for(TetryonCSVRecord r : body){
            if (r.getTime().getTimeInMillis() > result){
               result =  r.getTime().getTimeInMillis();
               hadExtraVehicles=true;
            }
        }
        if (hadExtraVehicles){
            int hour = RawFmtUtils.getHour(result);
            GregorianCalendar gc = null;
            if (hour >= 22){
                gc = RawFmtUtils.trimDay(result); 
                gc.add(Calendar.DATE,+1); // Late hours roll over to the start of the next day
            }else{
                gc = RawFmtUtils.trimHour(result); //The hour is moved to beginning of the next hour because it is the place of the data tally
                gc.add(Calendar.HOUR_OF_DAY,+1);
            }
            return gc.getTimeInMillis();
        }else{
            return result;
        }        
    }
    
    public int size(){
        return body.size();        
    }
    
    /**
     * Keyed by channel ID, so a later record with the same lane and direction replaces the earlier
     * one and the result holds one entry per channel.
     */
    public Collection<LaneDirectionRecord> laneIDs(){
        HashMap<Integer,LaneDirectionRecord> result = new HashMap<Integer,LaneDirectionRecord>();
        for(TetryonCSVRecord b : body){
            result.put(b.LaneDirection.getChannelID(),b.LaneDirection);
        }
        return result.values();
    }
    
}
