package com.caldelin.wim.mikros;

/**
 * Holds no state or behaviour.
 */
public class MikrosXTXVehicleStatusRecordList {
}
