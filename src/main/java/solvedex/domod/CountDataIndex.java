/*
 * Key for one count reading: a time, a geolocation and a count class, copied field by field into
 * an existing key.
 */
package solvedex.domod;

import solvedex.domod.time.SolveDexTime;

public class CountDataIndex {
    
    public final SolveDexTime time = new SolveDexTime();

    public long geoLocationID;
    public long countClassID;

    public void copyFrom(CountDataIndex source) {
        this.time.copyFrom(source.time);
        this.geoLocationID = source.geoLocationID;
        this.countClassID = source.countClassID;
    }

    @Override
    public String toString() {
        // Omits countClassID, so keys differing only by class print alike.
        return this.time.toString() + " : " + this.geoLocationID;
    }
    
}
