package com.wellalin.traffic.codecs.logiroad;

/**
 * describes the classification system used to mark-up
 * vehicle records
 *
 */
public enum LogiroadClassificationSystem {
    /**
     * Constant names must match the text after "Vehicle category : " exactly, since the loader
     * resolves them with valueOf; the ordinal is also used as the class index.
     */
    Car,Lorry;
}
