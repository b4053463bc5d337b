/*
 * Extends the enhanced raw vehicle record with WIM data. The variable part gains five class-number
 * bytes ahead of the spacings, followed by one 2-byte weight per axle. toVehicle adds the axle
 * class and per-axle masses, summed into a gross mass. Masses are converted only for the METRIC
 * number format.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.ByteUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class RawVehicleEnhancedWithBinsAndWIMVehicleRecord extends RawVehicleEnhanced {

    public RawVehicleEnhancedWithBinsAndWIMVehicleRecord(byte b) {
        super(b,EnumRecordType.ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD);
    }

    @Override
    public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader stationSetup) {
        TCCBinaryHeader header = stationSetup.header;
        Vehicle veh = new Vehicle(super.numAxles);
        veh.setSpeed(this.toSpeed(header, super.speed));
        veh.setLength(this.toLength(header, super.length));
        // Only the axle class is passed on; the speed, length, gap and headway bin numbers are
        // read but kept private.
        veh.setVehicleClass(axleClassNumber);
        veh.setChannel(this.getVehLaneNumber());
        veh.setTime(super.combineTime(gc));
        double mass = 0;
        double totalMass = 0;
        for (int idx = 0; idx < super.numAxles; idx++) {
            mass = this.toMass(header, axleWeight[idx]);
            totalMass += mass;
            veh.getAxle(idx).setMass(mass);
            veh.getAxle(idx).setSpacing(this.toLength(header, super.axleSpace[idx]));
        }
        veh.setGrossMass(totalMass);
        return veh;

    }

    @Override
    protected int getVariableLen(TCCStationHeader header) {
        int len = 0;
        if (header.getLaneConfiguration().get(0).LCRawBinnedAndWIMStorage == EnumLCRawBinnedAndWIMStorage.PRES_PRES) {
            len = 5;
            super.numAxles = 0;
        } else {
            len = 5 + (4 * numAxles) - (numAxles > 0 ? 2 : 0);
        }
        return len;
    }

    @Override
    protected void readVariableLen(TCCStationHeader header, RandomAccessFile raf) throws IOException {
        int len = getVariableLen(header);
        byte[] data = new byte[len];
        raf.read(data);
        int pointer = 0;
        axleClassNumber = data[pointer];
        pointer++;
        speedBinClassNumber = data[pointer];
        pointer++;
        lengthBinClassNumber = data[pointer];
        pointer++;
        gapBinClassNumber = data[pointer];
        pointer++;
        headwayBinClassNumber = data[pointer];
        pointer++;
        super.axleSpace = new int[super.numAxles];
        axleWeight = new int[super.numAxles];
        // Spacings start at index 1, as in the parent, so axleSpace[0] stays 0.
        for (int idx = 1; idx < this.numAxles; idx++) {
            super.axleSpace[idx] = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }
        // Weights follow every spacing, one for each axle including the first.
        for (int idx = 0; idx < this.numAxles; idx++) {
            axleWeight[idx] = (int) ByteUtils.bytesToLongLittleEndian(data, pointer, 2);
            pointer += 2;
        }

    }

    /**
     * METRIC weights are divided by 1000, so 7500 gives 7.5. Every other number format gives 0.
     */
    public double toMass(TCCBinaryHeader header, int mass) {
        switch (header.numberFormat) {
            case METRIC:
                return (mass / 1000.0);
        }
        return 0;
    }
    private int axleClassNumber, speedBinClassNumber, lengthBinClassNumber, gapBinClassNumber, headwayBinClassNumber;
    private int[] axleWeight;
    private byte b;

}
