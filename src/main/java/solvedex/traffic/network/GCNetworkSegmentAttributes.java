package solvedex.traffic.network;

/**
 * The road attributes of a segment.
 */
public class GCNetworkSegmentAttributes {

	/**
	 * The international mile in kilometers.
	 */
	private static final double KM_PER_MILE = 1.609344;

	public String regionname;
	/** route number or reference, e.g. "M1" */
	public String pathid;
	/** road name */
	public String pathname;
	public String description;
	public String surfaceType;
	/** surface width in meters */
	public int surfaceWidth;
	public int lanes;
	public double speedlimit_kph;
	/** the OpenStreetMap way ID the segment was built from, 0 when none */
	public long OSM;

	public final GCNetworkSegmentTrafficAnnualSummary count = new GCNetworkSegmentTrafficAnnualSummary();

	public double speedlimit_mph() {
		// For example, 100 km/h gives about 62.14 mph.
		return speedlimit_kph / KM_PER_MILE;
	}

	/**
	 * count is final, so its values are copied into it rather than the object being shared.
	 */
	void setFrom(GCNetworkSegmentAttributes other) {
		regionname = other.regionname;
		pathid = other.pathid;
		pathname = other.pathname;
		description = other.description;
		surfaceType = other.surfaceType;
		surfaceWidth = other.surfaceWidth;
		lanes = other.lanes;
		speedlimit_kph = other.speedlimit_kph;
		OSM = other.OSM;
		count.setFrom(other.count);
	}
}
