/*
 * Fires when the station volume over classes 1 to 3 inclusive is zero.
 */
package com.wellalin.traffic.qa.atr;

public class zero_shortclass extends zero_classrange
{
    public zero_shortclass()
    {
        super(1,3,"short classes");
    }
}
