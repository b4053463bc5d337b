/*
 * Carries one public on/off flag per kind of vehicle data. toString renders the first sixteen
 * flags, temperature through highResolution, as a fixed-width string with one letter for each set
 * flag and '.' for each unset one.
 */
package com.caldelin.wim.hitrac;

public class ConvertDataType {

    public boolean temperature = false;
    public boolean space = false;
    public boolean weights = false;
    public boolean length = false;
    public boolean gapLength = false;
    public boolean speed = false;

    public boolean carSpaces = false;
    public boolean carWeights = false;

    public boolean chassisProfile = false;
    public boolean spaceResolution = false;
    public boolean loopTime = false;
    public boolean legalStatus = false;
    public boolean chassisCode = false;

    public boolean noiseLevel = false;
    public boolean weather = false;

    public boolean highResolution = false;
    /**
     * Neither this flag nor any flag declared after it appears in the toString output, so setting
     * them leaves the string unchanged.
     */
    public boolean sensorWeight = false;

    public boolean position = false;

    public boolean extendedValidity = false;

    public boolean airTempMask = false;

    public boolean wheelWeight = false;
    public boolean lastAxleSpeed = false;

    public boolean aiMask = false;

    public ConvertDataType() {
    }

    /**
     * Always returns sixteen characters in declaration order, with each letter fixed to its own
     * position; with only temperature and speed set the result is T....P.........., for example.
     */
    @Override
    public String toString() {
        char NA = '.';// Non-Assigned
        StringBuilder result = new StringBuilder();

        result.append(temperature ? 'T' : NA);
        result.append(space ? 'S' : NA);
        result.append(weights ? 'W' : NA);
        result.append(length ? 'L' : NA);
        result.append(gapLength ? 'Y' : NA);
        result.append(speed ? 'P' : NA);
        result.append(carSpaces ? 'C' : NA);
        result.append(carWeights ? 'D' : NA);
        result.append(chassisProfile ? 'N' : NA);
        result.append(spaceResolution ? 'R' : NA);
        result.append(loopTime ? 'M' : NA);
        result.append(legalStatus ? 'E' : NA);
        result.append(chassisCode ? 'H' : NA);
        result.append(noiseLevel ? 'O' : NA);
        result.append(weather ? 'A' : NA);
        result.append(highResolution ? 'Z' : NA);

        return result.toString();
    }
}
