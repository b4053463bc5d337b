/*
 * Declares an empty class with no fields or methods.
 */
package com.wellalin.traffic.filters;

public class LegalLoadCalculator {}
