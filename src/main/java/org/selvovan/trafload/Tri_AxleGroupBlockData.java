/*
 * Maps a tri-axle group mass in kips to 3-kip bins starting at 12 and maps a bin back to its lower
 * bound; e.g. 20 kips gives bin 2, whose bound is 18.
 */
package org.selvovan.trafload;

/** Implementation for DARWin-ME Tri-Axle-Group default settings.
 */
public class Tri_AxleGroupBlockData extends AxleGroupBlockData {
    @Override
    public int getMassBound(final int inc) {
        return (inc == 0) ? 12 : (12 + inc*3);
    }

    @Override
    public int getIncrement(final double groupMassKips) {
        final double boundK = 12.0;
        final double incK = 3.0;
        return (groupMassKips < boundK) ? 0 : (int)((groupMassKips - boundK) / incK);
    }
    @Override
    public int getIncrementsInDarwinME() {
        return 31;
    }
    
}
