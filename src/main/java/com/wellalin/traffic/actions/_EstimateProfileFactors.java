/*
 * Declares an empty class with no members or behaviour.
 */
package com.wellalin.traffic.actions;

public class _EstimateProfileFactors
{
}
