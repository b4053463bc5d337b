/*
 * Decodes a five-byte record that sets a new date and time: a 2-byte big-endian date word and a
 * 3-byte big-endian time word with hundredths. The two words are decoded separately, and the
 * time-of-day fields of the second are then copied onto the calendar day of the first, so
 * super.time holds one combined instant.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NewTimeAndDate extends UniversalTrafficDataRecord {

    public NewTimeAndDate() {
        super(EnumRecordType.NEW_TIME_AND_DATE);
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        byte[] data = new byte[5];
        int pointer = 0;
        // The date is taken from bytes 0-1 and the time from bytes 2-4, in that order.
        raf.read(data);
        GregorianCalendar gc = TimeUtils.newCalendar(readDate((int) ByteUtils.bytesToLongBigEndian(data, pointer, 2)));
        pointer += 2;
        GregorianCalendar gcT = TimeUtils.newCalendar(readTimeWithHund((int) ByteUtils.bytesToLongBigEndian(data, pointer, 3)));
        pointer += 3;
        // Only the clock fields are copied, so the year, month and day stay those decoded from the
        // date word.
        gc.set(Calendar.HOUR_OF_DAY, gcT.get(Calendar.HOUR_OF_DAY));
        gc.set(Calendar.MINUTE, gcT.get(Calendar.MINUTE));
        gc.set(Calendar.SECOND, gcT.get(Calendar.SECOND));
        gc.set(Calendar.MILLISECOND, gcT.get(Calendar.MILLISECOND));
        super.time = gc.getTimeInMillis();
    }

    @Override
    public long getTime() {
        return super.time;
    }

}
