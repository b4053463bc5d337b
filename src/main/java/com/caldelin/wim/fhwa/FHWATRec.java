/*
 * Holds a T card speed record as an array of per-bin counts, 15 unless resized, whose sum is the
 * vehicle count; a nested enum turns the record's first-bin digit into the upper speed of the
 * first bin, from which the start of binning in km/h is derived.
 */
package com.caldelin.wim.fhwa;

public class FHWATRec extends FHWACardRecord {
    private static final int STEP_MPH = 5;
    private int numSpeedBins = 15;

    public int[] speedBins ;

    public FHWATRec() {
        this.speedBins = new int[15];
    }

    @Override
    public char getCard() {
        return 'T';
    }

    /**
     * Bins are 0-based; an index at or past the array length throws.
     */
    public void setSpeedBinCount(int bin, int count) {
        speedBins[bin] = count;
    }

    /**
     * Replaces the array, so any counts already set are lost.
     */
    public void setNumberOfSpeedBins(int numBins) {
        this.numSpeedBins = numBins;
        this.speedBins = new int[numBins];
    }

    public int getNumbetOfSpeedBins() {
        return numSpeedBins;
    }

    public int getVehCount() {
        int result = 0;
        for (int binCount : speedBins) {
            result += binCount;
        }
        return result;
    }

    /**
     * With the default first-bin definition, 20 mph gives 32.1868 km/h.
     */
    public double getStartOfFirstBinKPH() {
        return defOfFirstBin.getFirstBinEndMPH() * 1.60934;
    }

    public double getStepKPH() {
        return 8.0467;
    }

    public enum SpeedIntervalData {
        one,
        two,
        three,
        four
    }

    public enum DefinitionofFirstSpeedBin {
        twenty(0 , 20),
        fifteen(1,15),
        ten(2,10);

        private final int code;
        private final int speedMPH;

        DefinitionofFirstSpeedBin(int code, int speedMPH) {
            this.code = code;
            this.speedMPH = speedMPH;
        }

        public int getFirstBinEndMPH() {
            return speedMPH;
        }

        // c is the digit character from the record
        public static DefinitionofFirstSpeedBin decode(char c) {
            // Digit '1' gives fifteen; a character outside '0' to '2' falls back to twenty.
            for(DefinitionofFirstSpeedBin d: DefinitionofFirstSpeedBin.values()) {
                if (d.code == c - '0') {
                    return d;
                }
            }
            return twenty;
        }
    }
    private DefinitionofFirstSpeedBin defOfFirstBin = DefinitionofFirstSpeedBin.twenty;
}
