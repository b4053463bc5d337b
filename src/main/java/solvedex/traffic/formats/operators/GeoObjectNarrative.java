package solvedex.traffic.formats.operators;

/**
 * Names of the narrative properties that describe a geographic object (a station, a route), as
 * written into GeoJSON properties and station labels.
 */
public class GeoObjectNarrative {

	/**
	 * Narrative property names. getTSID() gives the name under which the traffic server keeps the
	 * property as an other-system label, e.g. route2 is kept as "tsroute2".
	 */
	public enum GeoObjectNarrativeStrings {
		meastype,
		region,
		city,
		route,
		route2,
		route3;

		public String getTSID() {
			// Built from the constant's name, so renaming a constant changes its label ID.
			return "ts" + name();
		}
	}

	/**
	 * The method of traffic volume counting of a station, by its code (the ordinal): 0 not
	 * monitored, 1 human observation, 2 short term, 3 permanent.
	 */
	public enum DevType {
		/**
		 * The ordinal is the code, so these constants must keep their order.
		 */
		undefined,
		manual,
		shortterm,
		permanent;
	}
}
