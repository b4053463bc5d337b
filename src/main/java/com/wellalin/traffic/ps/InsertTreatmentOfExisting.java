/*
 * Three named choices, overwrite, merge and explodefirst, for callers to select.
 */
package com.wellalin.traffic.ps;

public enum InsertTreatmentOfExisting
{
	overwrite,
	merge,
	explodefirst
}
