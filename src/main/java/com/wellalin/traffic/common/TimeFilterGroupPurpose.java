/*
 * Enumerates purposes a time filter group can have; TimeFilterGroup defaults to text.
 */
package com.wellalin.traffic.common;

public enum TimeFilterGroupPurpose
{
	text,
	qctags,
	patrmaint,
	patrworkflow,
	speedzonerules
}
