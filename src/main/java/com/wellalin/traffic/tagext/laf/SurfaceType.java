/*
 * Surface kinds, each carrying the colour name that getColor returns.
 */
package com.wellalin.traffic.tagext.laf;

enum SurfaceType
{
    ASPHALT("black"), MEDIAN("silver"), GRASS("green");

    private String color;

    private SurfaceType(String c)
    {
        color = c;
    }

    public String getColor()
    {
        return color;
    }
}
