/*
 * Parses the fixed-size header at the start of a Mikros IMG vehicle file into version strings, a
 * start date, per-channel response values and calibration factors. Every value comes from a fixed
 * byte offset, and 16-bit values are built with ByteUtils.convertMotorolaToIntel. MikrosIMGReader
 * reads this header before any vehicle record, and MikrosIMGVehicleRecord uses its start time and
 * its calibration field.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.io.RandomAccessFile;

public class MikrosIMGHeaderRecord {

    /**
     * This many bytes are consumed by the RandomAccessFile constructor, which leaves the file
     * pointer at the first byte after the header.
     */
    public static final int SIZE = 946;
    
    String fileVersion;
    String telcomVersion;
    int year;
    int month;
    int day;
    long startTime;
    MikrosCalibrationFactors calibration;
    
    int[] loopResponse = new int[8];
    int[] weighResponse = new int[8];

    public MikrosIMGHeaderRecord(RandomAccessFile raf) throws Exception
    {
            byte[] partA = new byte[SIZE];
            // A file shorter than SIZE leaves the tail of partA as zeros, and init parses those
            // zeros as if they were read.
            raf.read(partA);
            init(partA);    
    }
    public MikrosIMGHeaderRecord(byte[] data)
    {
        init(data);
    }
    
    public void init(byte[] data)
    {
        byte[] versionBytes = new byte[8];
        System.arraycopy(data, 56, versionBytes,0,8);
        String version = new String(versionBytes);
        // The date's position depends on the 8-character version text at bytes 56-63: when it
        // matches "9F050123" (any case), the date moves from 604 to 618.
        int offset = 604;
        if (version.equalsIgnoreCase("9F050123"))
            offset = 618;
        // Year, month and day are three consecutive BCD bytes.
        year = convertBcdValue(data[offset]);
        month = convertBcdValue(data[offset+1]);
        day = convertBcdValue(data[offset+2]);
        
        // The month is made zero-based for the calendar, and fixY2K is applied to the two-digit
        // BCD year.
        startTime = TimeUtils.newCalendar(TimeUtils.fixY2K(year), (month-1), day).getTimeInMillis();
       
        telcomVersion = new String(data,40,5);
        fileVersion = new String(data,21,4);
        
        int pos = 0;
        
        // Each iteration reads two bytes per array, so i=7 reads bytes 746-747 for loopResponse
        // and bytes 813-814 for weighResponse.
        for (int i = 0; i < 8; i++)
        {
            pos = 732 + (i * 2);
            loopResponse[i] = ByteUtils.convertMotorolaToIntel(data[pos], data[pos+1]); 
            
            pos = 799 + (i * 2);
            weighResponse[i] = ByteUtils.convertMotorolaToIntel(data[pos], data[pos+1]);
        }
        
        calibration = new MikrosCalibrationFactors();
        
        for (int i = 0; i < 8; i++)
        {
            // Weight factors come from bytes 145-160. The last steer factor (i=7) reads bytes
            // 944-945, which end exactly at SIZE-1.
            pos = 145 + (i*2);
            calibration.weightFactors[i] = ByteUtils.convertMotorolaToIntel(data[pos], data[pos+1]);
            
            pos = 930 + (i*2);
            calibration.steerFactors[i] = ByteUtils.convertMotorolaToIntel(data[pos], data[pos+1]);
        }
    }

    private int convertBcdValue(int value)
    {
        // Turns a BCD-style byte into its value: 0x12 (18) becomes 12.
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public MikrosCalibrationFactors getCalibration()
    {
        return calibration;
    }
}
