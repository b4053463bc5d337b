/*
 * Lists binned WIM storage options: five single measures, a store-all-or-only-4-and-above choice,
 * and two combined speed options.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumBinned_WIMStorage {
    SPEED_ENABLED,
    LENGTH_ENABLED,
    AXLE_CLASS_ENABLED,
    GAP_ENABLED,
    HEADWAY_ENABLED,
    STORE_ALL_OR_ONLY_4_AND_ABOVE,
    SPEED_LENGTH_ENABLED,
    SPEED_AXLE_ENABLED
}
