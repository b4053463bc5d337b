/*
 * Decodes HiTrac 88 files with the HiTrac 100 parsing left unchanged. Its constructor runs after
 * the superclass one and overwrites the registration info with class-volume data types and its own
 * key and device names.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.filters.EquipmentVendor;

public class HiTrac88Parser extends HiTrac100Parser {

    public HiTrac88Parser() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "hitrac88";
        super.getInfo().description = "HiTrac 88";
        super.getInfo().setVendor(EquipmentVendor.TDC);
        super.getInfo().device = "Hitrac 88";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);

        super.getInfo().stationQCParams.setProperty("statusmask", "0");// no filter
        super.getInfo().stationQCParams.setProperty("filternonzerosta", "true");
        super.getInfo().stationQCParams.setProperty("fracnonzerovalid", "0.01");
    }
}
