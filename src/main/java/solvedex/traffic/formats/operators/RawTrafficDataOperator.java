package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawTrafficData;

/**
 * An operation that changes traffic data in place.
 */
public interface RawTrafficDataOperator {

	/**
	 * Changes the data in place and may throw any exception.
	 */
	public void operate(RawTrafficData data) throws Exception;
}
