/*
 * One time row of a sheet: counts indexed by leg and class plus a time of day, with timestamps
 * derived from the parent sheet's date. getHour, which sets only the hour, is the key used to
 * group rows into hourly tallies, and getSubPeriod maps the minute to a slot through the duration.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TimedObject;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HRTrafficSheetDataTimeRecord implements TimedObject{
        private final TimedObject parent;
        final RawFmtUtils.HM time;
        public final int[][] classCounts;
        private final TallyDurationEnum TD;
        public HRTrafficSheetDataTimeRecord(TimedObject p,RawFmtUtils.HM t,int numDirs,int numClasses,TallyDurationEnum td){
            this.parent = p;
            time = t;
            classCounts = new int[numDirs][numClasses];
            TD = td;
        }
        /**
         * Sum of every class count for the leg, used as the motorized total.
         */
        public int getMotorized(int dirID){
            int result = 0;
            for(int v : classCounts[dirID]){
                result+=v;
            }
            return result;
        }
        @Override
        public  long getTime(){
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(this.parent.getTime());
            gc.set(Calendar.HOUR_OF_DAY, time.hour);
            gc.set(Calendar.MINUTE, time.minute);
            return gc.getTimeInMillis();
        }
        /**
         * Only the hour is set, so rows in the same hour of the same date return the same value.
         */
        public long getHour(){
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(this.parent.getTime());
            gc.set(Calendar.HOUR_OF_DAY, time.hour);
            return gc.getTimeInMillis();
        }
        public int getSubPeriod(){
            return TD.getHourlySubPeriod(time.minute);
        }
        @Override
        public String toString(){
            return time.toHHmm();
        }
        public void setClassCount(int directionID, int vc, int classCount){
            classCounts[directionID][vc] = classCount;
        }
        
}
