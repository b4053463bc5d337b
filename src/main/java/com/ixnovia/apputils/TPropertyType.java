package com.ixnovia.apputils;

/**
 * The kind, or unit, of the value of a TProperty, used to present and edit it.
 */
public enum TPropertyType {
	/** speed in kilometres per hour */
	kph,
	/** a time of day, such as 8:30:00 */
	_time,
	/** a duration in minutes */
	minutes,
	/** plain text */
	_string
}
