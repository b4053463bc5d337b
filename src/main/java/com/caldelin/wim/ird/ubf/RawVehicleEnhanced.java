/*
 * Reads an enhanced raw vehicle record in three steps. First comes a 4-byte big-endian header with
 * the time in hundredths, the lane-shift bit and the axle count. Then come a 2-byte speed in
 * tenths and a 2-byte length, both little-endian. Last is a variable part sized by getVariableLen
 * and read by readVariableLen, which subclasses override to add their own fields. toVehicle
 * converts speed, length and spacings using the station header's number format.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.ByteUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class RawVehicleEnhanced extends UniversalVehicleRecord {

    public RawVehicleEnhanced(byte b) {
        super(EnumRecordType.ENHANCED_RAW_VEHICLE);
        this.b = b;
    }
    /**
     * Lets subclasses reuse this reading logic while reporting their own record type.
     */
    public RawVehicleEnhanced(byte b,EnumRecordType recType) {
        super(recType);
        this.b = b;
    }    

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        byte[] first = new byte[4];
        raf.read(first);
        int firstInt = (int) ByteUtils.bytesToLongBigEndian(first);
        // The header is passed whole to each decoder, and each decoder pulls its own bits out of
        // it.
        super.time = readTimeWithHund(firstInt);
        setLaneShift(firstInt);
        setNumAxles(firstInt);

        byte[] speedLength = new byte[4];
        raf.read(speedLength);
        int pointer = 0;
        speed = (int) ByteUtils.bytesToLongLittleEndian(speedLength, pointer, 2);
        pointer += 2;
        length = (int) ByteUtils.bytesToLongLittleEndian(speedLength, pointer, 2);
        pointer += 2;

        // Must run after the header is decoded, because the variable part is sized from numAxles.
        readVariableLen(header, raf);        
    }

    @Override
    public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader stationSetup) {
        TCCBinaryHeader header = stationSetup.header;
        Vehicle veh = new Vehicle(super.numAxles);
        veh.setSpeed(this.toSpeed(header, super.speed));
        veh.setLength(this.toLength(header, super.length));
        veh.setChannel(this.getVehLaneNumber());
        veh.setTime(super.combineTime(gc));
        double mass = 0;
        double totalMass = 0;
        for (int idx = 0; idx < super.numAxles; idx++) {
            totalMass +=mass;
            veh.getAxle(idx).setMass(mass);
            veh.getAxle(idx).setSpacing(this.toLength(header, super.axleSpace[idx]));
        }
        veh.setGrossMass(totalMass);
        return veh;

    }

    /**
     * Has a side effect: when the first lane's storage setting is PRES_PRES, it forces numAxles to
     * 0, so callers must call it before allocating anything by axle count. Otherwise one spacing
     * is stored for each gap between axles, so 3 axles give 4 bytes.
     */
    protected int getVariableLen(TCCStationHeader header){
        int len = 0;
        if (header.getLaneConfiguration().get(0).LCRawBinnedAndWIMStorage == EnumLCRawBinnedAndWIMStorage.PRES_PRES) {
            super.numAxles = 0;
        } else {
            len = numAxles > 0 ? (2 * numAxles) - 2 : 0;
        }
        return len;        
    }
    
    /**
     * Spacings fill indexes 1 onward, one per gap, so axleSpace[0] stays 0. With 3 axles, indexes
     * 1 and 2 are read from bytes 0-3.
     */
    protected void readVariableLen(TCCStationHeader header, RandomAccessFile raf) throws IOException {
        int pointer = 0;
        int len = getVariableLen(header);
        byte[] data = new byte[len];
        raf.read(data);

        // Allocated after getVariableLen, so a PRES_PRES station gets an empty array.
        this.axleSpace = new int[super.numAxles];
        for (int idx = 1; idx < this.numAxles; idx++) {
            super.axleSpace[idx] = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }        
    }

    public void setLaneShift(int value) {
        super.laneShifter = readSubBitsAsInt(value, 8, 1) == 1;
    }

    public void setNumAxles(int value) {
        // Six bits give a count from 0 to 63.
        super.numAxles = readSubBitsAsInt(value, 28, 6);
    }

    /**
     * The lane is the upper nibble of the constructor byte; 0x35 gives lane 3.
     */
    public int getVehLaneNumber() {
        return (byte) ((b & 0xf0) >> 4);
    }
    private byte b;

    /**
     * The stored speed is in tenths, so 853 becomes 85.3 before conversion. US values are
     * converted from feet per second to km/h. METRIC does the same only when hasUnitBug is true;
     * otherwise it falls through to return the tenths-scaled value. Other formats give 0.
     */
    public double toSpeed(TCCBinaryHeader header, int speedTenths) {
        double speed = speedTenths / 10.0;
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
     * US lengths are tenths of a foot, so 100 gives 3.048 m. METRIC uses that rule only when
     * hasUnitBug is true; otherwise it falls to the default of centimetres, so 350 gives 3.5 m.
     */
    public double toLength(TCCBinaryHeader header, int length2) {
        switch (header.numberFormat) {
            case US:
                double feet = length2 / 10.0;
                double meter = feet * 12.0 * 0.0254;
                return meter;
            case METRIC:
                if (hasUnitBug(header)) {
                    feet = length2 / 10.0;
                    meter = feet * 12.0 * 0.0254;
                    return meter;
                }
            default:
                return length2 / 100.0;
        }
    }
}
