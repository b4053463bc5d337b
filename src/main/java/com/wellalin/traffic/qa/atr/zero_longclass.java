/*
 * Fires when the station volume over classes 4 to 13 inclusive is zero.
 */
package com.wellalin.traffic.qa.atr;

public class zero_longclass extends zero_classrange
{
    public zero_longclass()
    {
        super(4,13,"truck classes");
    }
}
