/*
 * Types for heartbeat data: a filename's station ID and year-month-day triple, and a 24 by 15 flag
 * grid. load returns a grid with every flag false.
 */
package com.caldelin.wim.ird;

import java.io.File;

public class HeartBeatFile {
	
	public HeartBeats15Min load(File hbt) {
		HeartBeats15Min result = new HeartBeats15Min();
		return result;
	}

	public class HeartBeatFilename {
		public String stationID;
		public int[] ymd = new int[3];
	}

	public class HeartBeats15Min {
		public boolean[][] heartBeat = new boolean[24][15];
	}
}
