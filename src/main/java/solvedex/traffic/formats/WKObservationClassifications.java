package solvedex.traffic.formats;

/**
 * The classes an observed vehicle was put in, by the well-known kinds of classification.
 */
public class WKObservationClassifications {
	/** class by vehicle type: [0] the class of the file's TC system, [1] a sub-class */
	public final int[] vclassType = new int[2];
	/** class by length */
	public int vclassLength;
	/** quality code given by the device or a check, 0 when none */
	public int qc;
}
