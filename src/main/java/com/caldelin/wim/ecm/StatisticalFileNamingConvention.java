package com.caldelin.wim.ecm;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.FileNamingConvention;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class StatisticalFileNamingConvention extends FileNamingConvention implements Comparable<StatisticalFileNamingConvention>{
        protected static final char F = 'F'; // the first letter of STAT file names
        protected static final String F_STR = "F"; // String version of F
        public static final String MEM = "MEM"; // ending of MEM file names
        public static final String DATA_DIR = "DATA"; // the default directory name where WIM files reside
        public char type_of_Data; // second character of a STAT file name
        public int daysSinceCollection;
        public int year2Digit;
        public int monthJanIs1; // month, starting from 1
        public int dayOfDownload; // day of the month
        public int CPUNumber;
        public String originalFileName;
        
    @Override
    public void fromString(String fileName) throws Exception{
        fromStatFile(fileName);
    }
    
    public void fromStatFile(File f) throws Exception{
        fromStatFile(f.getName());        
    }

    public static boolean isProbablyStatFile(File file) {
        return file.getName().toUpperCase().charAt(0) == F;
    }
    
    public static int isRecognized(File file){
        // assume it is probably this station but raise errors later where necessary
        String name = file.getName().toUpperCase();
        if (name.charAt(0) ==  F)
           return 1;
        else if (name.endsWith(MEM))
            return 2;
        else if (name.endsWith("ERR"))
            return 0;
        else 
            if (name.endsWith("BU"))
                return 0;
        return 0;
    }
    
    // if current file name is not a STAT file, this will throw an exception
    public void fromStatFile(String name) throws Exception{
        originalFileName = name;
        name = name.toUpperCase();
        // The check uses the original case, so a name starting with a lowercase "f" is rejected
        // even though it is upper-cased above.
        if (originalFileName.charAt(0) != F)
            throw new Exception("This is not a valid stat file name: "+name);
        // A prefix is only recognised when the fifth character is also F, so a name like
        // "ABCDF110215.001" is cut to "F110215.001" before the fixed positions below are read.
        if (originalFileName.charAt(4) ==  F){ // a four character prefix precedes the actual name
            name = name.substring(4);
        }
        type_of_Data = name.charAt(1);
        // Two digits hold 20 plus the days, so "F12203..." gives 22 - 20 = 2 days since
        // collection; values below 20 give a negative count.
        daysSinceCollection = Integer.parseInt(name.substring(2,4))-20; // the file name stores 20 + days since collection
        monthJanIs1 = Integer.parseInt(name.substring(4,6));
        dayOfDownload = Integer.parseInt(name.substring(6,8)); 
        // Everything after the dot at index 8 is the CPU number, so "F1220315.007" gives 7; the
        // dot itself is never checked.
        CPUNumber = Integer.parseInt(name.substring(9));
    }
    
    
    public void fromWIMFile(String name) throws Exception{
        year2Digit = Integer.parseInt(name.substring(0,2));
        monthJanIs1 = Integer.parseInt(name.substring(2,4));
        dayOfDownload = Integer.parseInt(name.substring(4,6));
        CPUNumber = Integer.parseInt(name.substring(6,8));
    }   
    
    // the collection date is the download date in the given year minus the days since collection
    public long getCollectionDate(int year){
        return getCollectionDate(year,null);
    }

    public long getCollectionDate(int year, String timezone){
        GregorianCalendar result = getCalendar(timezone);
        TimeUtils.resetMidnight(result);
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, monthJanIs1-1); // make month 0 based
        result.set(Calendar.DAY_OF_MONTH, dayOfDownload);
        // Subtracting after the month and day are set lets the calendar roll back across month and
        // year ends, e.g. download on 2 January with 3 days since collection gives 30 December of
        // the previous year.
        result.add(Calendar.DAY_OF_MONTH, -daysSinceCollection);
        return result.getTimeInMillis();
    } 
    
    @Override
    public final long getFromDate(){
        // The current year is assumed, so files downloaded in an earlier year give a collection
        // date a year late.
        return getCollectionDate(TimeUtils.currentYear());
    }
    
    
    public TimeUtils.DateTimeElements getWIMCollectionYMD(){
        TimeUtils.DateTimeElements result = new TimeUtils.DateTimeElements();
        result.year = TimeUtils.fixY2K(year2Digit);
        result.month = monthJanIs1 - 1;
        result.day = dayOfDownload;
        result.reCompute();
        return result;
    }

    public String getWIMFile(int conversionAttempts){
        StringBuffer result = new StringBuffer();
        if (year2Digit < 10)
            result.append('0');
        result.append(year2Digit);
        if (monthJanIs1 < 10)
            result.append('0');
        result.append(monthJanIs1);
        if (dayOfDownload < 10)
            result.append('0');
        result.append(dayOfDownload);
        result.append("01.0");
        if (conversionAttempts < 100)
            result.append("0");
        if (conversionAttempts < 10)
            result.append("0");        
        result.append(conversionAttempts);
        return result.toString();
    }
    
    // NOTE: no filtering is done for days / month / years - assumed this method finds whatever one looks for, then something
    // else decides if that is what was wanted. This is important if say a file spans the Dec / Jan boundary or if a
    // machine re-downloads data that is already present.
    public static File[] getStatFiles(File WIMFile, long fromTime, long toTime) throws Exception{
        GregorianCalendar from = TimeUtils.newCalendar(fromTime);
        TimeUtils.resetMidnight(from);        
        GregorianCalendar to;
        to = TimeUtils.newCalendar(toTime);
        TimeUtils.resetMidnight(to);  
        int dayDiff = daysDifference(from.getTimeInMillis(), to.getTimeInMillis());
        // Ranges longer than a year return no files at all instead of a partial list.
        if (dayDiff > 365) // STAT files can go up to a year, so the two dates are unlikely to belong to the same file
            return new File[0]; 
        // The upper bound given to listAndSort is exclusive, so one day is added to keep files
        // collected on the last day.
        to.add(Calendar.DAY_OF_MONTH, 1); // add a day on since filter is from time t with time < to
        return StatFilenameFilter.listAndSort(WIMFile.getParentFile(), from.getTimeInMillis(), to.getTimeInMillis(),null);
    }

    public static File[] getStatFiles(File WIMFile) throws Exception{
        // Searches from 1 January 1980 up to a year after now, so every STAT file in the WIM
        // file's folder that parses is returned.
        return StatFilenameFilter.listAndSort(WIMFile.getParentFile(), TimeUtils.newCalendar(1980, 0, 1).getTimeInMillis(), TimeUtils.newCalendar(TimeUtils.now(true)).getTimeInMillis() + TimeUtils.MSEC_IN_YEAR, null);
    }    

    public static long[] checkForMissingDays(long[] fromToTimes, File[] statFiles,int cpu, String timezone) throws Exception{
        GregorianCalendar startDayMidnight = getCalendar(timezone);
        startDayMidnight.setTimeInMillis(fromToTimes[0]);
        TimeUtils.resetMidnight(startDayMidnight); // fromTimes may have time set - not compatible with index linking dates
        // now end date
        GregorianCalendar endDayMidnight = getCalendar(timezone);
        endDayMidnight.setTimeInMillis(fromToTimes[1]); 
        TimeUtils.resetMidnight(endDayMidnight);         
        // now check for missing days with the two dates set to midnight
        StatisticalFileNamingConvention[] requiredStatFiles = checkForMissing(startDayMidnight, endDayMidnight, statFiles, cpu, timezone); // errors produced in here, so should not need to check result
        ArrayList<Long> r = new ArrayList<Long>();
        GregorianCalendar currentCalendar = getCalendar(timezone);
        currentCalendar.setTimeInMillis(startDayMidnight.getTimeInMillis());
        // checkForMissing starts matching at the day after the start date, so slot index maps to
        // start plus index + 1 days; for index 0 this adds 1 day.
        int daysSinceCollection = 2;
        for (int index = 0; index < requiredStatFiles.length; index++){
            if (requiredStatFiles[index] == null){
                // no STAT file covers this day, so record the day as missing
                currentCalendar.setTimeInMillis(startDayMidnight.getTimeInMillis());
                currentCalendar.add(GregorianCalendar.DAY_OF_MONTH,(index + daysSinceCollection)-1);
                r.add(currentCalendar.getTimeInMillis());
            }
        }    
        long[] result = new long[r.size()];
        for (int i = 0; i < r.size(); i++)
            result[i] = r.get(i).longValue();
        return result;
    }
    
    private static StatisticalFileNamingConvention[] checkForMissing(GregorianCalendar startDayMidnight, GregorianCalendar endDayMidnight, File[] statFiles,int cpu, String timezone)throws Exception{
        // The loop below advances before matching, so the start day itself is never checked; a
        // 3-day span fills 2 slots.
        int daysDiff = daysDifference(startDayMidnight.getTimeInMillis(), endDayMidnight.getTimeInMillis())-1; // one day less when looking for collection days - first day is always missing
        if (daysDiff > 365)
            ThrowWimnetException.valueOutOfRange("MEM file duration",daysDiff,365.0);
        ArrayList<StatisticalFileNamingConvention> statFileNames = new ArrayList<StatisticalFileNamingConvention>();
        for (int i = 0; i < statFiles.length; i++){
            StatisticalFileNamingConvention fnc = new StatisticalFileNamingConvention();
            fnc.fromStatFile(statFiles[i]);
            statFileNames.add(fnc);
        }
        Collections.sort(statFileNames);
        GregorianCalendar currentCalendar = getCalendar(timezone);
        currentCalendar.setTimeInMillis(startDayMidnight.getTimeInMillis());
        // If rounding in daysDifference makes the loop run more times than this length, the index
        // write below goes out of bounds.
        StatisticalFileNamingConvention[] requiredStatFiles = new StatisticalFileNamingConvention[daysDiff + 1];
        int index = 0; 
        while ((currentCalendar.getTimeInMillis() < endDayMidnight.getTimeInMillis())){
            currentCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < statFileNames.size(); i++){
                // The year of the day being checked and the year after are tried, so a file downloaded
                // in January can match a December day of the previous year.
                int checkYear = currentCalendar.get(GregorianCalendar.YEAR);
                long fileCollectionDate = statFileNames.get(i).getCollectionDate(checkYear,timezone);
                long nextYearCollectionDate = statFileNames.get(i).getCollectionDate(checkYear + 1,timezone);
                if (fileCollectionDate == currentCalendar.getTimeInMillis() || nextYearCollectionDate == currentCalendar.getTimeInMillis()){
                    requiredStatFiles[index] = statFileNames.get(i);
                    break;

                }
            }        
            index++;
        }
        return requiredStatFiles;
    }

    // rounds to the nearest whole day; use milliseconds when an exact difference is needed
    public static int daysDifference(long from, long to){
         // Rounding absorbs the one-hour shift of a daylight saving change, so two midnights 23 or
         // 25 hours apart still count as one day.
         return (int)Math.round((double)(to - from) / (double)TimeUtils.MSEC_IN_DAY);
    }
    
    private static StatisticalFileNamingConvention toStatFile(GregorianCalendar downloadDate, int daysSinceCollection, int cpu){
        StatisticalFileNamingConvention d = new StatisticalFileNamingConvention();
        // Built names always use data type '1' and leave year2Digit unset.
        d.type_of_Data = '1';
        d.daysSinceCollection = daysSinceCollection;
        d.monthJanIs1 = downloadDate.get(Calendar.MONTH) + 1;
        d.dayOfDownload = downloadDate.get(Calendar.DAY_OF_MONTH);
        d.CPUNumber = cpu;            
        return d;
    }
    
    @Override
    public String getFilename(){
        StringBuilder result = new StringBuilder();
        result.append(F);  
        result.append(type_of_Data);
        // Adds back the offset removed when parsing, so 2 days writes "22"; 80 days or more gives
        // three digits and breaks the fixed positions that fromStatFile reads.
        result.append(20 + daysSinceCollection);
        // pad month and day to two digits
        if (monthJanIs1 < 10)
            result.append('0');
        result.append(monthJanIs1);     
        if (dayOfDownload < 10)
            result.append('0');
        result.append(dayOfDownload);          
        result.append('.');   
        // Pads the CPU number to three digits, e.g. 7 becomes "007".
        if (CPUNumber < 100)
            result.append('0');
        if (CPUNumber < 10)
            result.append('0');
        result.append(CPUNumber);   
        return result.toString();
    }
    
    public int daysDifference(StatisticalFileNamingConvention c){
        long diff = msecsDifference(c);
        // Integer division truncates toward zero, so 1.9 days counts as 1.
        int result = (int)(diff / TimeUtils.MSEC_IN_DAY);
        return result;
    }   
    
    public long msecsDifference(StatisticalFileNamingConvention c){
        // Both dates use the same non-leap year so the comparison depends only on month, day and
        // days since collection; 29 February rolls to 1 March.
        long diff = getCollectionDate(1971) - c.getCollectionDate(1971);// a fixed non-leap year
        return diff;
    }     
    // ordering ignores CPU and data type
    @Override
    public int compareTo(StatisticalFileNamingConvention c) {
        if (this==c)
            return 0;
        else{
            long diff = msecsDifference(c);
            if (diff > 0)
                return 1;
            else 
                if (diff < 0)
                    return -1;
                else
                    return 0;
        }
    }
    
    private static GregorianCalendar getCalendar(String timezone){
        // A null timezone falls back to the default calendar from TimeUtils.
        return timezone != null? new GregorianCalendar(TimeZone.getTimeZone(timezone)):TimeUtils.newCalendar();
    }

    public static class StatFilenameFilter{
        public static List<StatisticalFileNamingConvention> listAll(File folder){
            // listFiles returns null when the folder cannot be read, and the loop then throws a
            // NullPointerException.
            File[] files = folder.listFiles();
            ArrayList<StatisticalFileNamingConvention> fileNames = new ArrayList<StatisticalFileNamingConvention>();
            for (File f:files){
                if (!f.isDirectory()){ // skip directories
                    StatisticalFileNamingConvention fnc = new StatisticalFileNamingConvention();
                    try{
                        fnc.fromStatFile(f.getName());
                        fileNames.add(fnc);
                    } catch(Exception e){
                        // ignore names that are not recognised as STAT files
                    }
                }
            }
            return fileNames;
        }
        
        // if no files are found, an array of length 0 is returned.
        // toTime is exclusive
        public static File[] listAndSort(File folder, long fromTime, long toTime,String timezone){
            // Each file's collection date is tried in every year from that of fromTime to the year
            // after toTime, so files downloaded after New Year are still matched.
            int year = TimeUtils.getYear(fromTime);
            int lastYear = TimeUtils.getYear(toTime) + 1;
            File[] files = folder.listFiles();
            ArrayList<StatisticalFileNamingConvention> fileNames = new ArrayList<StatisticalFileNamingConvention>();
            for (File f:files){
                if (!f.isDirectory()){ // skip directories
                    StatisticalFileNamingConvention fnc = new StatisticalFileNamingConvention();
                    try{
                        fnc.fromStatFile(f.getName());
                        for (int y = year; y <= lastYear; y++){
                            long collectionDate = fnc.getCollectionDate(y,timezone);
                            if ((collectionDate >= fromTime) && (collectionDate < toTime)){
                                fileNames.add(fnc);
                                break;
                            }
                        }
                    } catch(Exception e){
                        // ignore names that are not recognised as STAT files
                    }
                }
            }
            Collections.sort(fileNames);
            File[] result = new File[fileNames.size()];
            for (int fi = 0; fi < result.length; fi++)
                result[fi] = new File(folder,fileNames.get(fi).originalFileName);
            return result;
        }
    }    
}
