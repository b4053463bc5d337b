/*
 * One lane slot: a direction code, which getActualLanes treats as unused when it is 0, and notes
 * that become the station position description.
 */
package com.caldelin.wim.viper;

public class ViperBinaryLane {
	public int direction;
	public String notes;
}
