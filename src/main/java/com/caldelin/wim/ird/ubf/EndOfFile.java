/*
 * Reads the end-of-file marker's timestamp from 5 bytes: a 2-byte big-endian date then a 3-byte
 * big-endian time with hundredths, converted by readDate and readTimeWithHund. Both values become
 * calendars, and the time-of-day fields of the second are copied onto the first so that gc holds
 * the combined date and time.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EndOfFile extends UniversalTrafficDataRecord {
    
    public GregorianCalendar gc;
    
    public EndOfFile() {
        super(EnumRecordType.END_OF_FILE);
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        byte[] data = new byte[5];
        raf.read(data);
        int pointer = 0;
        
        long gcDate1 = readDate((int) ByteUtils.bytesToLongBigEndian(data, pointer, 2));
        pointer += 2;
        
        long gcDate2 = readTimeWithHund((int) ByteUtils.bytesToLongBigEndian(data, pointer, 3));
        pointer += 3;
        GregorianCalendar gcTime = TimeUtils.newCalendar(gcDate2);
        gc = TimeUtils.newCalendar(gcDate1);
        
        // Copying hour, minute, second and millisecond keeps gc's year, month and day while
        // replacing any time of day the date value carried.
        gc.set(Calendar.HOUR_OF_DAY, gcTime.get(Calendar.HOUR_OF_DAY));
        gc.set(Calendar.MINUTE, gcTime.get(Calendar.MINUTE));
        gc.set(Calendar.SECOND, gcTime.get(Calendar.SECOND));
        gc.set(Calendar.MILLISECOND, gcTime.get(Calendar.MILLISECOND));
    }
}
