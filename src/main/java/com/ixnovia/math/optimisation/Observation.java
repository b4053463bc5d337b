package com.ixnovia.math.optimisation;

/**
 * One observed point: the object it stands for and its values, one per dimension.
 */
public class Observation {

	/** The object observed. */
	public final Object ID;
	/**
	 * The array is kept as given, not copied.
	 */
	public final double[] values;

	public Observation(Object ID, double[] values) {
		this.ID = ID;
		this.values = values;
	}
}
