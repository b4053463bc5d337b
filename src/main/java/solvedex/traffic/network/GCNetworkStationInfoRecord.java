package solvedex.traffic.network;

/**
 * The road attributes at a station, with what the station is and how it counts.
 */
public class GCNetworkStationInfoRecord extends GCNetworkSegmentAttributes {

	/** data storage code of the station's data */
	public String dsc;
	/** method of traffic volume counting */
	public int devtype;
	/** measurement type code */
	public int meastype;
	/** direction type: the station's kind of directions; 3 for an intersection */
	public int dirntype;
	/**
	 * The inherited setFrom copies none of the fields declared in this class.
	 */
	public String urbanareaname;
	/** road class */
	public int pathclass;
	public String groupname;
	/** radius of the station's site in meters, 0 for a point */
	public double radiusM;
}
