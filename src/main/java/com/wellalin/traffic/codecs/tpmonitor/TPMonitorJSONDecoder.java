package com.wellalin.traffic.codecs.tpmonitor;

/** TPMonitor json formats, not implemented. */
public class TPMonitorJSONDecoder {
	
}
