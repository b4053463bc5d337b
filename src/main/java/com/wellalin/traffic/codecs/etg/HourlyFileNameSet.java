/*
 * Derives a station id and a day from a path laid out as station/yyyyMMdd/file and builds the
 * day's status-log file name from them. It can also index the hourly data files in the day folder
 * by hour.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;

public class HourlyFileNameSet {
    public String dir_StationID;
    
    final int[] dir_yyyyMMdd = new int[3];    
    final String[] hourFiles = new String[24];
    
    public long getDate() {
        return TimeUtils.newCalendar(dir_yyyyMMdd[0], dir_yyyyMMdd[1]-1, dir_yyyyMMdd[2]).getTimeInMillis();
    }
    
    public static HourlyFileNameSet fromFile(File f, boolean loadHourFiles) {
        HourlyFileNameSet result = new HourlyFileNameSet();
        // The file must sit two folders deep, or getParentFile returns null and this throws. The
        // day folder name must begin with eight digits.
        result.dir_StationID = f.getParentFile().getParentFile().getName();
        String yyyyMMdd = f.getParentFile().getName();
        result.dir_yyyyMMdd[0] = Integer.parseInt(yyyyMMdd.substring(0, 4));
        result.dir_yyyyMMdd[1] = Integer.parseInt(yyyyMMdd.substring(4, 6));
        result.dir_yyyyMMdd[2] = Integer.parseInt(yyyyMMdd.substring(6, 8));
        
        if(loadHourFiles) {
            String[] files = f.getParentFile().list();
            for(final String fileName : files) {
                switch(determineFileType(fileName)) {
                    case hourlydata:
                        // The hour is the two characters after the first T that follows the first
                        // underscore: for "ST1_T07.csv" the hour is 7. An hour outside 0 to 23
                        // throws, and a later file for the same hour replaces the earlier one.
                        int pos = fileName.indexOf('_');
                        if(pos > -1) {
                            int pos2 = fileName.indexOf('T', pos+1);
                            if(pos2 > -1) {
                                int hour =  Integer.parseInt(fileName.substring(pos2+1,pos2+3));
                                result.hourFiles[hour] = fileName;
                            }
                        }
                        break;                
                }
            }
        }
        
        return result;
    }
    
    public String toStatusLogFilename() {
        StringBuilder result = new StringBuilder(this.dir_StationID);
        result.append('_');
        result.append(dir_yyyyMMdd[0]);
        // Month and day are padded to two digits but the year is not: month 3 and day 7 give "03"
        // and "07", and "_statuslog.csv" ends the name.
        if(dir_yyyyMMdd[1] < 10)
            result.append('0');
        result.append(dir_yyyyMMdd[1]);
        if(dir_yyyyMMdd[2] < 10)
            result.append('0');        
        result.append(dir_yyyyMMdd[2]);
        result.append("_" + HourlyFileNameItem.statuslog.name() + ".csv");
        return result.toString();
    }
    
    public static HourlyFileNameItem determineFileType(String fileName) {
        // The substring checks are case-sensitive and test ntplog first, so a name containing both
        // words counts as ntplog. Any other name counts as hourly data.
        if(fileName.indexOf(HourlyFileNameItem.ntplog.name()) > -1) 
            return HourlyFileNameItem.ntplog;
        if(fileName.indexOf(HourlyFileNameItem.statuslog.name()) > -1) 
            return HourlyFileNameItem.statuslog;        
        return HourlyFileNameItem.hourlydata;
    }   
    
    enum HourlyFileNameItem {
        ntplog,
        statuslog,
        hourlydata
    }
}
