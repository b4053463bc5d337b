package solvedex.gcfuri.protocol;

/**
 * Which individual vehicle observations a counts response carries.
 */
public enum ResponseObservationsEnum {
	/** counts only */
	none,
	/** observations without the axle detail */
	noaxles,
	/** observations with all their detail */
	all
}
