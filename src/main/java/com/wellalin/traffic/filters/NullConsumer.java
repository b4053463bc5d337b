/*
 * Vehicle consumer that adds only a fixed description to its base setup.
 */
package com.wellalin.traffic.filters;

public class NullConsumer extends VehicleConsumer {

	public NullConsumer() {
		super(0, true);
	}

	public String getDescription() {
		return "null consumer";
	}

}
