/*
 * Holds one parsed row of the export, turns it into a Vehicle and gives its time for sorting.
 */
package com.wellalin.traffic.codecs.cross;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

public class CrossClassVehRec implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject {

	/**
	 * Only this package and subclasses can create records; CrossClassDecoder.read is where rows
	 * become records.
	 */
	protected CrossClassVehRec() {		
	}
	
	public int id;
	public int counterID;
	/**
	 * Milliseconds taken from the Timestamp column.
	 */
	public long time;
	public int lane;
	public String direction;
	public int gap;
	public int busy;
	public int speedKPH;
	public int lengthMM;
	public int status;
	public int vClass;
	
	@Override
	public long getTime() {
		return time;
	}

	@Override
	public Vehicle toVehicle() {
		Vehicle result = new Vehicle();
		result.setId(id);
		result.setSpeed(speedKPH);
		// Millimetres to metres: 4500 becomes 4.5.
		result.setLength(lengthMM/1000.0d);
		result.setVehicleClass(vClass);
		result.setTime(time);
		result.setVendorstatus(status);
		result.setLane(lane);
		// The lane doubles as the channel, which the ChannelOnly binding in CrossClassDecoder
		// relies on; counterID, direction, gap and busy are not carried over.
		result.setChannel(lane);
		
		return result;
	}

}
