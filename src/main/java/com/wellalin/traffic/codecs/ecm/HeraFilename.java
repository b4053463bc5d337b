/*
 * Splits a Hera filename into its parts: a leading letter with type digits, then a date, then a
 * time, all separated by hyphens and followed by an extension. From these it derives the start
 * time, the type number and the Stat or Mem flags. toFilename builds the name of the sibling file
 * of the other kind that shares the same date, time and extension.
 */
package com.wellalin.traffic.codecs.ecm;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Represents the disassembly of a Hera filename.
 */
public class HeraFilename {

    /**
     * The date part is read as yyyyMMdd and the time part as HHmmss, by fixed character positions.
     * A name with no dot, fewer than three hyphen parts or non-digit fields throws an exception.
     */
    public HeraFilename(String fileName){
        originalFilename = fileName;
        int pos = fileName.lastIndexOf('.');
    	String[] items = RawFmtUtils.split(fileName.substring(0,pos), '-');
        date = items[1];
        time = items[2];
        EXT = fileName.substring(pos+1);

        // Calendar months are zero-based, so one is subtracted from the month digits.
        startTime = RawFmtUtils.newGregorianCalendar(
                Integer.parseInt(date.substring(0,4)),
                Integer.parseInt(date.substring(4,6))-1,
                Integer.parseInt(date.substring(6,8)),
                Integer.parseInt(time.substring(0,2)));
        startTime.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
        startTime.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));

        statFileType = Integer.parseInt(items[0].substring(1));

        // The check is case-sensitive on 's' or 'm'. Any other letter leaves both flags false.
        isStat = (items[0].charAt(0) == FT.s.name().charAt(0));
        isMem = (items[0].charAt(0) == FT.m.name().charAt(0));
    }
    public final int statFileType;
    public final boolean isStat;
    public final boolean isMem;
    private final String originalFilename;
    public final GregorianCalendar startTime;

    private final String date;
    private final String time;
    private final String EXT;

    public long getTime(){
        return startTime.getTimeInMillis();
    }
    
    public enum FT {
        s,
        m;
    }
    
    /**
     * The type number is zero-padded to four digits, so 1 becomes "0001" and 12 becomes "0012".
     * Longer numbers are not truncated. The built name is reparsed through the constructor.
     */
    public HeraFilename toFilename(FT statOrMem, int fileType){
        StringBuilder result = new StringBuilder(statOrMem.name());
        String SIstr = Integer.toString(fileType);
        for(int i=SIstr.length(); i < 4; i++) result.append("0");
        result.append(SIstr);
        result.append('-');

        result.append(date);
        result.append('-');
        result.append(time);
        result.append('.');
        result.append(EXT);
        return new HeraFilename(result.toString());
    }
    
    @Override
    public String toString(){
        return originalFilename;
    }
}
