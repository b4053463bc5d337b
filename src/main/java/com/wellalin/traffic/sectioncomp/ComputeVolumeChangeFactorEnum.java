/*
 * Declares an enum with no constants, so it has no values.
 */
package com.wellalin.traffic.sectioncomp;

public enum ComputeVolumeChangeFactorEnum {

	;
}
