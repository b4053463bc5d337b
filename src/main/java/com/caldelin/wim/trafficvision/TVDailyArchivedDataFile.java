/*
 * Holds one day of TrafficVision data gathered by the decoders: binned count lines, per-vehicle
 * log records and restart times in epoch milliseconds. The lists are final but callers fill them
 * in place.
 */
package com.caldelin.wim.trafficvision;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.util.ArrayList;

public class TVDailyArchivedDataFile {

	
	public final TVHeader                          header = new TVHeader();
	public final ArrayList<TrafficVisionDailyCameraFile.TVDataLine>  trecs  = new ArrayList<TrafficVisionDailyCameraFile.TVDataLine>();
	public final ArrayList<TrafficVisionVLogCSVDecoder.VLogRecord>   vrecs  = new ArrayList<TrafficVisionVLogCSVDecoder.VLogRecord>();
	public final ArrayList<Long>                restartEvents = new ArrayList<Long>();
	
	public ArrayList<HourlyTallyRecord> toHourlyTallies(){
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		
		return result;
	}
	
	
}
