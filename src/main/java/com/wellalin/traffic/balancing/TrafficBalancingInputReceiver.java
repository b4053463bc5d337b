/*
 * Callback that is handed a BalancingInputs object through receive.
 */
package com.wellalin.traffic.balancing;

public interface TrafficBalancingInputReceiver {

	public void receive(BalancingInputs input);

}
