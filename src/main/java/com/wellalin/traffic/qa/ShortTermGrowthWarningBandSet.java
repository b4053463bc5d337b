/*
 * Groups AADT values into bands, each with an acceptable fractional decrease and increase in
 * traffic growth. encodeName writes both tolerances into the band's name when the set is built,
 * and GrowthWarningBand parses them back out of that name. The name format is therefore the only
 * link between the two. getWarningBand finds the band for an AADT, and getErrorLevel grades a
 * growth value against that band's tolerances.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.TrafficVolumeGroupSet;

/**
 * This class keeps the AADT-growth information as-is.
 */
public class ShortTermGrowthWarningBandSet extends TrafficVolumeGroupSet
{
    /**
     * Creates one band per AADT upper bound, plus a final open-ended band.
     * @param aadtBands
     * @param decreases
     * @param increases
     */
    public ShortTermGrowthWarningBandSet(int[] aadtBands, double[] decreases, double[] increases)
    {
        // aadtBands holds n upper bounds, while decreases and increases need n + 1 entries, the
        // last for the open-ended band. Bounds {1000, 5000} give band 01 capped at 1000, band 02
        // at 5000 and band 03 at Integer.MAX_VALUE.
        int i = 0;
        String description;

        for (i = 0; i < aadtBands.length; i++)
        {
            description = GrowthWarningBand.encodeName(i + 1, decreases[i], increases[i]);
            super.addGroup(description, aadtBands[i]).setSymbolSize(i + 1);
        }

        i = aadtBands.length;

        description = GrowthWarningBand.encodeName(i + 1, decreases[i], increases[i]);
        super.addGroup(description, Integer.MAX_VALUE).setSymbolSize(i + 1);
    }

    public GrowthWarningBand getWarningBand(double aadt)
    {
        // The band number is treated as 1-based: 0 or less means no band, and band k is stored at
        // index k - 1.
        int bandId = super.calculateBand(aadt);

        if (bandId > 0)
        {
            TrafficVolumeGroupSet.VolumeGroup vg = super.getBand(bandId - 1);

            if (vg != null) return new GrowthWarningBand(vg.getName());
        }

        return null;
    }

    /**
     * Acceptable growth tolerances of a band, decoded from the band's name.
     */
    static class GrowthWarningBand
    {
        private double decreaseAcceptableChange;
        private double increaseAcceptableChange;

        public GrowthWarningBand(String encodedName)
        {
            // The nine skipped characters are the fixed prefix written by encodeName: "Band ", two
            // digits and ": ". This holds for band IDs 1 to 99. "Band 03: 0.2 0.3" leaves "0.2
            // 0.3", which is then split at the space.
            java.lang.String values = encodedName.substring(9);
            int midPoint = values.indexOf(' ');

            decreaseAcceptableChange = Double.parseDouble(values.substring(0, midPoint));
            increaseAcceptableChange = Double.parseDouble(values.substring(midPoint + 1));
        }

        public static String encodeName(int bandId, double decrease, double increase)
        {
            StringBuilder description = new StringBuilder();

            description.append("Band ");

            // Zero-padding keeps the band number two digits wide, which the constructor's
            // substring(9) depends on.
            if (bandId < 10) description.append('0');

            description.append(bandId);
            description.append(": ");
            description.append(decrease);
            description.append(' ');
            description.append(increase);

            return description.toString();
        }

        public EnumQCErrorLevel getErrorLevel(double growth)
        {
            // Only positive growth uses the increase tolerance; zero and negative growth use the
            // decrease tolerance. The comparison is on magnitude, so tolerances must be
            // non-negative fractions.
            double tolAccept = getTolerance(growth > 0);
            double tolError = getHalfToleranceOutside(growth > 0);

            growth = Math.abs(growth);

            // With an increase tolerance of 0.2, growth of 0.15 is ok, 0.25 is a warning (within
            // 1.5 × 0.2 = 0.3) and 0.35 is an error.
            if (growth <= tolAccept) return EnumQCErrorLevel.ok;

            if (growth <= tolError) return EnumQCErrorLevel.warning;

            return EnumQCErrorLevel.error;
        }

        public double getTolerance(boolean increaseOrDecrease) {
            return (increaseOrDecrease) ? increaseAcceptableChange : decreaseAcceptableChange;
        }

        public double getHalfToleranceInside(boolean increaseOrDecrease) {
            return 0.5 * getTolerance(increaseOrDecrease);
        }

        public double getHalfToleranceOutside(boolean increaseOrDecrease) {
            return 1.5 * getTolerance(increaseOrDecrease);
        }
    }
}
