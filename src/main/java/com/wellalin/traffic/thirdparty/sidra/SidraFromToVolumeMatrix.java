/*
 * Holds a 9-by-9 grid of SidraVolumeData, one cell per origin and destination pair, indexed by the
 * code() of the from and to Compass values. Every cell is created in the constructor, so lookups
 * for codes 0 to 8 never return null.
 */
package com.wellalin.traffic.thirdparty.sidra;

import com.wellalin.traffic.common.Compass;

public class SidraFromToVolumeMatrix {

    private final SidraVolumeData[][] tmMatrix;

    /**
     * Overwrites the light and heavy volumes rather than adding to them; the other fields in the
     * cell keep their values.
     */
    public void setVolume(Compass from, Compass to, int lights, int heavies) {
        SidraVolumeData vol = tmMatrix[from.code()][to.code()];
        vol.Light.volume = lights;
        vol.Heavy.volume = heavies;
    }

    public SidraVolumeData getVolume(Compass from, Compass to) {
        return tmMatrix[from.code()][to.code()];
    }

    public SidraFromToVolumeMatrix() {
        tmMatrix = new SidraVolumeData[9][9];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                tmMatrix[i][j] = new SidraVolumeData();
            }
        }

    }
}
