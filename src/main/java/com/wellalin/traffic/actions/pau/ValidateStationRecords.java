/*
 * Declares ValidateStationRecords, a class with no fields or methods.
 */
package com.wellalin.traffic.actions.pau;

public class ValidateStationRecords {
		
}
