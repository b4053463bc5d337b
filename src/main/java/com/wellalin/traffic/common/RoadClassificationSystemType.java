/*
 * Lists the kinds a road classification system can be.
 */
package com.wellalin.traffic.common;

public enum RoadClassificationSystemType {
	functional,
	ownership,
	other;
}
