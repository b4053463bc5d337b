/*
 * Reuses the enhanced raw vehicle layout and conversion unchanged and only reports a different
 * record type.
 */
package com.caldelin.wim.ird.ubf;

public class RawVehicleEnhancedWithBinsAndAdvancedLoopClassData extends RawVehicleEnhanced {

    public RawVehicleEnhancedWithBinsAndAdvancedLoopClassData(byte b) {
        super(b,EnumRecordType.ENHANCED_RAW_VEHICLE_WITH_BINS_AMD_ADVANCED_LOOP_CLASS_DATA);
    }
    
}
