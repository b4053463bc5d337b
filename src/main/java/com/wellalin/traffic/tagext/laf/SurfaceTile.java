/*
 * Holds a tile's surface type and four line markings, all initially NONE.
 */
package com.wellalin.traffic.tagext.laf;

class SurfaceTile
{
    public SurfaceType surfaceType;

    public LineMarking[] lineMarking = new LineMarking[]{LineMarking.NONE, LineMarking.NONE, LineMarking.NONE, LineMarking.NONE};
}
