/*
 * Records an action stamped with its creation time; getDuration divides the elapsed difference by
 * 1000, truncating.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.TimeUtils;

public class ActivityEvent {
	public long time = TimeUtils.now(true);
	public String action;
	public String parameter;
	public long getDuration() {
		return (TimeUtils.now(true)-time)/1000;
	}
}
