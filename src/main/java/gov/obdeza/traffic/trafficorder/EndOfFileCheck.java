package gov.obdeza.traffic.trafficorder;

/**
 * Secondary check for the end of a file.
 */

public abstract class EndOfFileCheck {
    /**
     * Returns whether this bracket marks the end of the file.
     */
    public abstract boolean push(RTCBracket rtcBracket);
}
