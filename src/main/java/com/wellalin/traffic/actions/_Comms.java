/*
 * Holds only an empty final class with no fields or methods.
 */
package com.wellalin.traffic.actions;

public final class _Comms 
{
}
