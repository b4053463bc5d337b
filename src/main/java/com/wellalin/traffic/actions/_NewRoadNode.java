/*
 * Declares an empty class with no fields or methods.
 */
package com.wellalin.traffic.actions;

public class _NewRoadNode {
}
