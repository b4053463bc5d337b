package com.wellalin.traffic.filters;

/*
 * Lane metadata: channel, lane, direction and lane purpose
 */

public class MataDataLaneInfo {

	/**
	 * -1 marks channel, lane and purpose as not set; toDir defaults to 0.
	 */
	public int channelId = -1;
	public int laneId = -1;
	public int toDir = 0;
	public int lanePurpose = -1;
	public int locID;
}
