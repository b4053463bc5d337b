/*
 * Declares an empty class with no fields or behavior.
 */
package com.wellalin.traffic.qa;

public class ShortTermQCTrendBounds {
}
