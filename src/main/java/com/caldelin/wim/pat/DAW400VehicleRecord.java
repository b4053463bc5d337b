/*
 * Declares an empty class with no fields or methods.
 */
package com.caldelin.wim.pat;

public class DAW400VehicleRecord {

}
