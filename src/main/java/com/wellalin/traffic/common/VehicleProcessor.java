/*
 * Declares a final class that has no fields, constructors or methods.
 */
package com.wellalin.traffic.common;

public final class VehicleProcessor {
}
