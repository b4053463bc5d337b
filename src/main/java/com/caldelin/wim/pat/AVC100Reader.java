/*
 * Reads PAT AVC 100 files as class volume blocks only: vehicle records decode to null, and each
 * block's class count comes from its second byte.
 */
package com.caldelin.wim.pat;

/**
 * Reads PAT AVC 100 files.
 */
public class AVC100Reader extends DAWReader {
    public AVC100Reader() {
        super("avc100", true, "AVC 100", "PAT AVC 100");
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
    }

    @Override
    protected DAWVehicleRecord convertToVehicle(byte[] data, DAWBinaryBlock header) throws Exception {
        return null;
    }

    @Override
    protected DAWBinaryBlockType2 convertToBlock2(DAWBinaryBlock toconvert) throws Exception {
        DAWBinaryBlockType2 result = new DAWBinaryBlockType2(toconvert);
        result.numSpeeds = 0;
        // Count bins start at byte 2, right after these two leading bytes.
        result.numClasses = toconvert.data[1];
        result.offsetToData = 2;
        return result;
    }
}
