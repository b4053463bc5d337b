/*
 * Reads an enhanced raw vehicle record. It reads a 4-byte big-endian word, from which readTime and
 * readSubBitsAsInt take the time, the axle count and the speed, followed by one 2-byte
 * little-endian spacing per axle. toVehicle builds a Vehicle with one more axle than the spacings.
 * Spacing i goes on axle i+1, so the leading axle gets no spacing from this method. Speed is
 * stored in tenths and spacings in hundredths, and both are divided back with no format check.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RawVehicleApolloAndArgosEnhanced extends UniversalVehicleRecord {

    public RawVehicleApolloAndArgosEnhanced() {
        super(EnumRecordType.APOLLO_AND_ARGOS_ENHANCED_RAW_VEHICLE);
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        // RandomAccessFile.readInt reads four bytes big-endian.
        int first = raf.readInt();
        super.time = readTime(first);
        super.numAxles = readSubBitsAsInt(first, 15, 4);
        super.speed = readSubBitsAsInt(first, 11, 11);
        // The number of spacings read equals the axle count decoded from the header word.
        byte[] data = new byte[super.numAxles * 2];
        super.axleSpace = new int[super.numAxles];
        raf.read(data);
        int pointer = 0;
        for (int idx = 0; idx < this.numAxles; idx++) {
            super.axleSpace[idx] = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }
    }

    @Override
    public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader header) {
        // The extra axle stands at index 0; the spacings fill indexes 1 to numAxles.
        Vehicle v = new Vehicle(super.numAxles + 1);
        v.setChannel(this.getLaneNumber());
        // A stored 853 becomes 85.3.
        v.setSpeed(super.speed / 10.0);
        v.setTime(super.combineTime(gc));

        for (int idx = 0; idx < super.numAxles; idx++) {
            // A stored 1234 becomes 12.34.
            double space = super.axleSpace[idx] / 100.0;
            v.getAxle(idx + 1).setSpacing(space);
        }
        return v;

    }

    private long readApolloTime(int time) {
        int hour = 0;
        int minute = 0;
        int second = 0;
        GregorianCalendar gc = TimeUtils.newCalendar();
        gc.set(Calendar.HOUR_OF_DAY, hour);
        gc.set(Calendar.MINUTE, minute);
        gc.set(Calendar.SECOND, second);
        return gc.getTimeInMillis();
    }
}
