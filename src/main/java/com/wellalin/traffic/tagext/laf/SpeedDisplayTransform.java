/*
 * Adapts a UnitFormatter into a tally-grid value transform for speeds given in kph.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.UnitFormatter;

class SpeedDisplayTransform implements TallyGridDisplay.TallyGridDisplayValueTransform {

    private UnitFormatter uf;

    public SpeedDisplayTransform(UnitFormatter uf) {
        this.uf = uf;
    }

    /**
     * Ignores the hour and passes each value through uf.convertSpeed with 2.
     */
    @Override
    public double convert(int hour, double speedInKph) {
        return uf.convertSpeed(speedInKph, 2);
    }
}
