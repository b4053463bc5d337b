package solvedex.traffic.formats.operators.usa;

/**
 * A station description record of the TMG 2016 non-motorized format, as handed to a site
 * formatter.
 */
public class TMG2016NonMotorizedStationRecord {
}
