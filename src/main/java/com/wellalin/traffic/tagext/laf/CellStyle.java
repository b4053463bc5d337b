package com.wellalin.traffic.tagext.laf;

/** Defines default cell styles for specific cell content */
class CellStyle
{
    public int    fontSize;
    /**
     * Spacing in characters, not pixels.
     */
    public int    fontSpaceLeft;    // number of spaces inserted at start of cell string
    public int    fontSpaceRight;
}
