/*
 * Registers a decoder for AADI RTD text files that is configured for class and volume data on
 * channels 1 to 8, under the key aadi_rtd.
 */
package com.caldelin.wim.aadi;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class RTDFileDecoder extends TrafficFileDecoder {

    public RTDFileDecoder() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "aadi_rtd";
        super.getInfo().description = "RTD Decoder for Traffic 6/7";
        super.getInfo().setVendor(EquipmentVendor.AADI);
        super.getInfo().device = "AADI";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
    }
}
