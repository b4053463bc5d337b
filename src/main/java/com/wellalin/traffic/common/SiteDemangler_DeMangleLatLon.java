/*
 * Turns coordinate text into a two-element array of latitude then longitude in signed decimal
 * degrees, handing the parsing to SiteDemangler._GPSField.
 */
package com.wellalin.traffic.common;

public class SiteDemangler_DeMangleLatLon
{

    public double[] demangleLatLon(String value) throws Exception
    {
        value = value.toLowerCase().trim();
        int nextSpace = value.indexOf(' ');
        // With a one-letter hemisphere prefix, "n 30.5 w 97.5" has its first space at index 1, so
        // the split moves to the next space, giving "n 30.5" and "w 97.5"; text with no usable
        // space fails in substring.
        if (nextSpace == 1) nextSpace = value.indexOf(' ', nextSpace + 1);
        String northing = value.substring(0, nextSpace);
        String easting = value.substring(nextSpace + 1, value.length()).trim();
        return demangleLatLon(northing, easting);
    }

    /**
     * Unlike the single-string form, this form does not lowercase its inputs.
     */
    public double[] demangleLatLon(String northing, String easting) throws Exception
    {
        SiteDemangler._GPSField n = new SiteDemangler._GPSField();
        n.parse(northing, easting);
        double[] result = new double[2];
        result[0] = n.northing;
        result[1] = n.easting;
        return result;
    }
    
}
