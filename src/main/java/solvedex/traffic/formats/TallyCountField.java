package solvedex.traffic.formats;

/**
 * A value that tallies record, such as the number of motorized vehicles or the average speed
 * (the fields of the TF header record). Values are held in metric units; a field with a unit
 * converts on the way in and out.
 */
public interface TallyCountField extends IdDesc {

	/**
	 * @param units the units to give the value in; null for metric
	 * @return the value, or null when the tally has none
	 */
	Number get(VehicleTallyRec tally, UnitsUsed units);

	/**
	 * @param value the value in the given units; null removes the value where the field can be
	 *            absent
	 * @param units the units the value is in; null for metric
	 */
	void set(Number value, UnitsUsed units, VehicleTallyRec tally);

	/**
	 * Adds a metric value to the tally's value, which counts as 0 when absent.
	 */
	void add(Number value, VehicleTallyRec tally);

	/** @return the number of decimals the value is written with */
	int getDecimals();
}
