/*
 * Decodes PAT DAW 100 Aus vehicle records into DAWVehicleRecord, reading lane, time, axle masses
 * and spacings, and the trailing height, weight, length, speed and status fields. Status bits are
 * described by DAW100AusValidityCodeEnum.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

public class DAW100AusReader extends DAWReader {

    public DAW100AusReader() {
        super("daw_1b", true, "DAW 100", "PAT DAW 100 Aus");
        super.getInfo().vendorCodeClassname = DAW100AusValidityCodeEnum.class.getName();
    }

    @Override
    protected DAWVehicleRecord convertToVehicle(byte[] data, DAWBinaryBlock header) throws Exception {
        DAWVehicleRecord result = new DAWVehicleRecord(isMetricUnits());
        // The lane is stored as an ASCII digit, so '1' (48 + 1) gives lane 1.
        result.lane = data[0] - 48;
        int sec = data[5];
        int msec = 0;
        boolean hasMSecField = false;
        // A seconds byte of 60 or more marks a millisecond field in bytes 6 and 7; 75 gives 15 s,
        // and every axle offset shifts by 2.
        if (sec >= 60) {
            msec = ByteUtils.convertMotorolaToIntel(data[7], data[6]);
            sec -= 60;
            hasMSecField = true;
        }
        result.setTime(header, data[2], data[3], data[4], sec, msec);
        result.vehclass = data[data.length - 10];
        // There are 18 fixed bytes plus 4 per axle, so 34 bytes give 4 axles; the extra 2
        // millisecond bytes are dropped by integer division.
        result.setNumaxles((data.length - 18) / 4);
        result.height = ByteUtils.convertMotorolaToIntel(data[data.length - 8], data[data.length - 9]);
        result.GVM = ByteUtils.convertMotorolaToIntel(data[data.length - 6], data[data.length - 7]);
        result.LENGTH = ByteUtils.convertMotorolaToIntel(data[data.length - 4], data[data.length - 5]);
        result.speed = ByteUtils.convertMotorolaToIntel(data[data.length - 2], data[data.length - 3]);
        int code = ByteUtils.convertMotorolaToIntel(data[data.length - 1], data[1]);
        result.setStatus(code);
        for (int i = 0; i < result.getNumaxles(); i++) {
            int offset = i * 4 + 8;
            if (hasMSecField) offset += 2;
            int mass = ByteUtils.convertMotorolaToIntel(data[offset + 1], data[offset]);
            // The axle mass is split evenly between the two sides, and an odd value loses one
            // unit.
            result.setMass(i, mass / 2, mass / 2);
            result.setSpacing(i, ByteUtils.convertMotorolaToIntel(data[offset + 3], data[offset + 2]));
        }
        return result;
    }

    @Override
    protected DAWBinaryBlockType2 convertToBlock2(DAWBinaryBlock toconvert) throws Exception {
        return new DAWBinaryBlockType2Aus(toconvert);
    }
}
