/*
 * Declares an enum with no constants, so it has no values.
 */
package gov.pelrovia.traffic;

public enum AzNumberOfLanesInPeakDirection
{
	;
}
