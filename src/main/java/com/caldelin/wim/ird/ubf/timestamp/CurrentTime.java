/*
 * Declares an empty class with no fields or methods.
 */
package com.caldelin.wim.ird.ubf.timestamp;

public class CurrentTime {
}
