/*
 * Maps each single-character TMG record type code to a constant. fromID scans values() in
 * declaration order and returns null for an unrecognized code, so callers must check for null.
 */
package com.caldelin.wim.fhwa;

public enum TMGRecordType {
    
    RECORD_STATION('S'), 
    RECORD_STATION_OLD('2'), 
    RECORD_WEIGHT('W'), 
    RECORD_WEIGHT_OLD('7'), 
    RECORD_CLASS('C'), 
    RECORD_SPEED('D'),
    RECORD_CLASS_OLD('4'),
    RECORD_VOLUME('3'),
    RECORD_PVF('I'),
    RECORD_NMV_STATION('L'),
    RECORD_NMV('N');
    
    public final char ID;
    private TMGRecordType(char id) {
        this.ID = id;
    }
    
    public static TMGRecordType fromID(char id) {
        for (TMGRecordType rt: values()) {
            if (rt.ID == id) {
                return rt;
            }
        }
        return null;
    }
}
