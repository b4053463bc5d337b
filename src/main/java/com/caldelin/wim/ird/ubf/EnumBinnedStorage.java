/*
 * Lists binned storage options: five single measures and two combined ones.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumBinnedStorage {
    SPEED_ENABLED,
    LENGTH_ENABLED,
    AXLE_CLASS_ENABLED,
    GAP_ENABLED,
    HEADWAY_ENABLED,
    SPEED_AND_LENGTH_ENABLED,
    SPEEDL_AND_AXLE_ENABLED
}
