/*
 * Holds a single package-visible long timestamp field named dateTime.
 */
package com.caldelin.wim.scats;

public class StrategicMonitorTimeRecord {
	long dateTime;
}
