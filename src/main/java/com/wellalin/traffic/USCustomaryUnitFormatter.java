/*
 * Converts the metric values the system holds (metres, square metres, kilograms, km/h, kN,
 * Celsius) into US customary display text, and parses user input back to metric. Unit labels come
 * from the parent's UNITS_ helpers, and number rendering goes through super.format. Every
 * formatting method except formatTemperature returns an empty string for NaN input. Parse methods
 * throw NumberFormatException on non-numeric text, though parseDistance maps null or empty input
 * to zero. Short distances are shown either as rounded feet or as feet plus whole inches,
 * depending on the requested decimal places.
 */
package com.wellalin.traffic;

/**
 * Formatting methods for display of measurable units
 *
 */
public class USCustomaryUnitFormatter extends UnitFormatter {

    private String BLANK = "";

    public USCustomaryUnitFormatter(String lang, String dateFormat) {
        super(lang, dateFormat);
    }

    @Override
    public String getTimeFormat() {
        return "HHmm:ss.SSS";
    }

    @Override
    public String getDistanceUnits() {
        return UNITS_FEET();
    }

    @Override
    public String getMajorDistanceUnits() {
        return UNITS_MILES();
    }

    @Override
    public String getMajorAreaUnits() {
        return UNITS_SQUARE_MILES();
    }

    @Override
    public String getMinorMassUnits() {
        return UNITS_POUNDS();
    }

    @Override
    public String getMajorMassUnits() {
        return UNITS_KIPS();
    }

    @Override
    public String getSpeedUnits() {
        return UNITS_MPH();
    }

    @Override
    public String getForceUnits() {
        return UNITS_KIPS();
    }

    @Override
    public String getTemperatureUnits() {
        return UNITS_FARENHEIT();
    }

    public static double convertFahrenheitToCelsius(double degreesF) {
        // Example: 212 °F gives (212 - 32) * 5 / 9 = 100 °C.
        return (degreesF - 32.0) * 5.0 / 9.0;
    }

    @Override
    public String formatTemperature(double celsius, int decimalPlaces) {
        // Input is Celsius, for example 20 °C becomes 36 + 32 = 68 °F before formatting; NaN is
        // passed on to format unchecked.
        return super.format(celsius * 9.0 / 5.0 + 32.0, decimalPlaces);
    }

    @Override
    public String formatDistance(final double meters, final int decimalPlaces) {
        if (Double.isNaN(meters)) {
            return BLANK;
        }

        StringBuilder result = new StringBuilder();

        double footfrac = convertMetersToFeet(meters);

        // evaluate feet and remainder inches.
        if (decimalPlaces < 1) {
            result.append(super.format(footfrac, 0));
            result.append('\'');
        } else {
            double feet = Math.floor(footfrac);
            // The cast truncates, so fractional inches are dropped: 5.75 ft gives feet 5 and
            // (int)(69 - 60) = 9 inches, printed as "5' 09''".
            int remaininginches = (int) (footfrac * 12 - feet * 12);

            result.append(Math.round(feet));
            result.append('\'');
            result.append(' ');
            // Pads inches to two digits so that 0 to 9 print as "00" to "09".
            if (remaininginches < 10) {
                result.append('0');
            }
            result.append(remaininginches);
            // Two apostrophes mark inches; parseDistance accepts this form as well as a double
            // quote or no mark.
            result.append("''");
        }
        return result.toString();
    }

    @Override
    public String formatMajorDistance(final double dMeters, final int decimalPlaces) {
        if (Double.isNaN(dMeters)) {
            return BLANK;
        }

        double dt = (dMeters / 1000.0) / KILOMETRES_PER_MILE;

        return super.format(dt, decimalPlaces);
    }

    @Override
    public String formatMajorArea(final double square_meters, final int decimalPlaces) {
        if (Double.isNaN(square_meters)) {
            return BLANK;
        }

        // Takes the side of an equivalent square in km, converts it to miles and squares it back,
        // which amounts to dividing square kilometres by KILOMETRES_PER_MILE squared.
        double dt = Math.sqrt(square_meters) / 1000.0;
        dt = dt / KILOMETRES_PER_MILE;
        dt = dt * dt;

        return super.format(dt, decimalPlaces);
    }

    @Override
    public String convertDistance(final double distanceInMeters, final int decimalPlaces) {
        if (Double.isNaN(distanceInMeters)) {
            return BLANK;
        }
        return super.format(
                convertMetersToFeet(distanceInMeters),
                decimalPlaces);
    }

    @Override
    public String formatMass(double kilograms, int decimalPlaces) {
        if (Double.isNaN(kilograms)) {
            return BLANK;
        }

        return super.format(kilograms * POUNDS_PER_KILOGRAM, decimalPlaces);
    }

    @Override
    public String formatSpeed(double kph, int decimalPlaces) {
        if (Double.isNaN(kph)) {
            return BLANK;
        }

        // km/h divided by kilometres per mile gives mph; parseSpeed multiplies by the same factor
        // to reverse it.
        return super.format(kph / KILOMETRES_PER_MILE, decimalPlaces);
    }

    @Override
    public String formatForce(double kN, int decimalPlaces) {
        if (Double.isNaN(kN)) {
            return BLANK;
        }

        // 4.4482 is applied as a divisor on kN here and as a multiplier in parseForce, keeping the
        // two inverse.
        return super.format(kN / KIPS_PER_KILONEWTON, decimalPlaces);
    }

    @Override
    public double parseMass(String value) {
        // Reverses formatMass by dividing pounds by the same factor.
        return Double.parseDouble(value) / POUNDS_PER_KILOGRAM;
    }

    @Override
    public double parseSpeed(String value) {
        return Double.parseDouble(value) * KILOMETRES_PER_MILE;
    }

    @Override
    public double parseForce(String value) {
        return Double.parseDouble(value) * KIPS_PER_KILONEWTON;
    }

    @Override
    public double parseDistance(String value) {
        if (value == null) {
            return 0.0;
        }
        if (value.length() == 0) {
            return 0.0;
        }

        // Without an apostrophe, the whole text is read as integer feet, so decimal input like
        // "5.5" throws NumberFormatException.
        int feetEndPos = value.indexOf('\'');
        if (feetEndPos == -1) {
            return Integer.parseInt(value) * INCHES_PER_FOOT * METRES_PER_INCH;
        }

        // Trace of "5' 09''": feet is 5, the single space is skipped to index 3, and the next
        // apostrophe sits at 5, so inches "09" gives 9. "5'" alone leaves inches at 0.
        int feet = Integer.parseInt(value.substring(0, feetEndPos));
        int inches = 0;

        int inchStartPos = feetEndPos + 1;
        if (inchStartPos < value.length()) {
            if (value.charAt(inchStartPos) == ' ') {
                inchStartPos++;
            }
            int inchEndPos = value.indexOf('\'', inchStartPos);
            if (inchEndPos == -1) {
                inchEndPos = value.indexOf('\"', inchStartPos);
            }
            // With no closing mark, the inches run to the end of the text, as in "5'9".
            if (inchEndPos == -1) {
                inchEndPos = value.length();
            }
            inches = Integer.parseInt(value.substring(inchStartPos, inchEndPos));
        }
        return (((double) feet * INCHES_PER_FOOT + (double) inches) * METRES_PER_INCH);
    }

    @Override
    public double parseMajorDistance(String value) {
        return Double.parseDouble(value) * KILOMETRES_PER_MILE;
    }

    public static double convertFeetToMeters(double feet, double inches) {
        // Feet are folded into total inches before the single scaling to metres.
        return (feet * INCHES_PER_FOOT + inches) * METRES_PER_INCH;
    }

    public static double convertMetersToFeet(double meters) {
        double totalinches = meters / METRES_PER_INCH;
        double footfrac = totalinches / INCHES_PER_FOOT;

        // Snaps values within 0.0001 ft of a whole number. Without this, 9.99999 ft would floor to
        // 9 and (int)(119.99988 - 108) = 11 in formatDistance, printing "9' 11''" instead of "10'
        // 00''".
        if (Math.abs(Math.rint(footfrac) - footfrac) < 0.0001) {
            footfrac = Math.rint(footfrac);
        }

        return footfrac;
    }

    public static double convertMPHToKPH(double mph) {
        return mph * KILOMETRES_PER_MILE;
    }
}
