/*
 * Formats a network line as its direction, the direction's HTML form and its cardinality text in
 * brackets.
 */
package com.wellalin.trafficserver.screens;

import solvedex.traffic.network.GCNetworkLine;

public class SegmentTextWidget {
	
	public String apply(GCNetworkLine seg) {
		return seg.getDirection() + " " + seg.getDirection().toHTML() + " [" + CardinalityWidget.toString(seg.getCardinality()) + "]";
	}
}
