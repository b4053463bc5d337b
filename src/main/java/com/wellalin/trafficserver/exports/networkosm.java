package com.wellalin.trafficserver.exports;

/**
 * Has no members; it only holds the export name.
 */
public class networkosm {
}
