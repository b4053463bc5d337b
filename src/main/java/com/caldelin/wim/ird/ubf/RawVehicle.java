/*
 * Reads a raw vehicle record and converts it to a Vehicle. A 3-byte big-endian header gives the
 * time, the lane-shift bit and the axle count. A variable part follows: one speed byte, then
 * either a 2-byte length when there are no axles or one 2-byte spacing per axle. toVehicle scales
 * the stored values according to the station header's number format and takes the lane from the
 * upper nibble of the byte given to the constructor.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class RawVehicle extends UniversalVehicleRecord {

    public RawVehicle(byte b) {
        super(EnumRecordType.RAW_VEHICLE);
        this.b = b;
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader stationSetup) throws Exception {
        byte[] first = new byte[3];
        raf.getFilePointer();
        raf.read(first);
        int firstInt = (int) ByteUtils.bytesToLongBigEndian(first);
        super.time = readTime(firstInt);
        setLaneShift(firstInt);
        setNumAxles(firstInt);

        // Gives one speed byte plus two bytes per axle, or two bytes for a length when numAxles is
        // 0. So 3 axles need 7 bytes and 0 axles need 3.
        int len = 1 + (super.numAxles == 0 ? 2 : super.numAxles * 2);
        byte[] data = new byte[len];
        raf.read(data);
        int pointer = 0;
        // The speed is read as an unsigned byte, giving 0-255.
        super.speed = data[pointer++] & 0xff;
        if (super.numAxles != 0) {
            super.axleSpace = new int[super.numAxles];
            for (int idx = 0; idx < super.numAxles; idx++) {
                super.axleSpace[idx] = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
                pointer += 2;
                // With axles present, the length is the sum of the spacings, added onto any value
                // already in super.length.
                super.length += super.axleSpace[idx];
            }
        } else {
            super.length = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }
    }

    @Override
    public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader header) {
        // A record without axles becomes a VehicleSummary, which has no axle objects.
        Vehicle veh = super.numAxles > 0 ? new Vehicle(super.numAxles) : new VehicleSummary();
        veh.setChannel(this.getVehLaneNumber());
        veh.setTime(super.combineTime(gc));
        veh.setSpeed(this.toSpeed(header.header, super.speed));
        double meters = this.toLength(header.header, super.length);
        // Lengths of 100 m or more are dropped and leave the vehicle's length unset.
        if (meters < 100) {
            veh.setLength(meters);
        }
        for (int idx = 0; idx < super.numAxles; idx++) {
            veh.getAxle(idx).setSpacing(this.toLength(header.header, super.axleSpace[idx]));
        }
        return veh;
    }

    /**
     * US values go through feetPerSecondToMPH and are then multiplied by 1.609344 to give km/h.
     * METRIC values take the same path only when hasUnitBug reports true; otherwise METRIC falls
     * through and the stored value is returned as is. Any other format gives 0.
     */
    public double toSpeed(TCCBinaryHeader header, int speed) {
        switch (header.numberFormat) {
            case US:
                double mph = feetPerSecondToMPH(speed);
                double kph = 1.609344 * mph;
                return kph;
            case METRIC:
                if (hasUnitBug(header)) {
                    mph = feetPerSecondToMPH(speed);
                    kph = 1.609344 * mph;
                    return kph;
                }
            case ALL_VALUES_STORED_IN_CMKPH:
                return speed;
        }
        return 0;
    }

    /**
     * US lengths are in tenths of a foot, so 100 gives 10 ft, which is 3.048 m. METRIC uses the
     * same rule when hasUnitBug is true; otherwise it falls to the default of centimetres, so 350
     * gives 3.5 m.
     */
    public double toLength(TCCBinaryHeader header, int length) {
        switch (header.numberFormat) {
            case US:
                double feet = length / 10.0;
                double meter = feet * 12.0 * 0.0254;
                return meter;
            case METRIC:
                if (hasUnitBug(header)) {
                    feet = length / 10.0;
                    meter = feet * 12.0 * 0.0254;
                    return meter;
                }
            default:
                return length / 100.0;
        }
    }
    private byte b;

    /**
     * Takes the upper four bits of b as the lane, so 0x35 gives 3; the mask keeps the result in
     * 0-15 even when b is negative.
     */
    public int getVehLaneNumber() {
        return (byte) ((b & 0xf0) >> 4);
    }

    public void setSpeed(int value) {
        super.speed = readSubBitsAsInt(value, 8, 8);
    }

    public void setLaneShift(int value) {
        super.laneShifter = readSubBitsAsInt(value, 15, 1) == 1;
    }

    public void setNumAxles(int value) {
        // The low five bits of the header hold the axle count, from 0 to 31.
        super.numAxles = value & 0x1f;
    }
}
