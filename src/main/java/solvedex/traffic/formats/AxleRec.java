package solvedex.traffic.formats;

/**
 * One axle of a vehicle. The spacing is the distance from the axle in front; the first axle's is
 * 0.
 */
public class AxleRec {
	/** distance from the axle in front, in meters */
	public double aspaceMeters;
	/** load on the axle in kg */
	public double amassKg;
	/** how the load is shared between the left and the right wheels: the left part in percent */
	public int alrb;
	/** number of wheels on the axle */
	public int wheels;
}
