/*
 * Card 3 record holding 24 hourly volume totals plus a count restriction code, able to turn any
 * hour into a WimnetTally.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.traffic.formats.operators.usa.TMG2016CountRestrictionCodes;

public class FHWAC3Rec extends FHWACardRecord {

    /**
     * Indexed by hour 0 to 23; any other hour throws ArrayIndexOutOfBoundsException.
     */
    private final int[] vols24 = new int[24];

    /* Specify location TMG ID */
    public FHWAC3Rec(int locid) {
        super(locid);
    }

    public FHWAC3Rec() {

    }

    @Override
    public char getCard() {
        return '3';
    }

    public void addVolumeCount(int hour, int vol) {
        this.vols24[hour] += vol;
    }

    public int getVolume(int hour) {
        return vols24[hour];
    }

    public WimnetTally asTally(int locid, int hour) {
        WimnetTally result;
        result = new WimnetTally();
        // Tally time is the record time plus whole hours, e.g. hour 13 is 13 × MSEC_IN_HOUR later.
        result.setTime(getTime() + (hour * TimeUtils.MSEC_IN_HOUR));
        result.setLocId(locid);
        result.setVehCount(vols24[hour]);
        return result;
    }

    private TMG2016CountRestrictionCodes restrictions = TMG2016CountRestrictionCodes.ok;

    public TMG2016CountRestrictionCodes getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(TMG2016CountRestrictionCodes r) {
        // Null resets to ok, so getRestrictions never returns null.
        restrictions = r == null ? TMG2016CountRestrictionCodes.ok : r;
    }

}
