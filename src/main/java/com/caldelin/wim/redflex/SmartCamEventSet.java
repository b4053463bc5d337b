/*
 * Gathers the records that make up one vehicle passage in a lane and turns them into a Vehicle.
 * Each call to add appends a record, files axle readings by axle number, and keeps speed and
 * length from PLP device records. toVehicle then builds the vehicle from these and resets the
 * record index and axle count so the set can be filled again.
 */
package com.caldelin.wim.redflex;

import com.wellalin.traffic.common.Vehicle;

class SmartCamEventSet {
	
	public SmartCamRecord[] records = new SmartCamRecord[200];
	private SmartCamRecord[] axleRecords = new SmartCamRecord[200];
	private int maxAxle = -1;
	private int currentIndex = -1;
    private double speed;
    private double length;
	
	public void add(SmartCamRecord rec) {
		currentIndex ++;
		records[currentIndex] = rec;
		if (rec.hasAxleReading()) {
			// Axle numbers are 1-based, so axle 3 is stored in slot 2; the highest axle seen
			// becomes the axle count.
			axleRecords[rec.axle-1] = rec;
			if (rec.axle > maxAxle)
				maxAxle = rec.axle;
		}
	    if (rec.hasDevice() && rec.device.equals("PLP")) {
	    	if (rec.speed > 0)
	    		speed = rec.speed;
	    	if (rec.length > 0)
	    		length = rec.length/100d;
	    }
	}
	
	public Vehicle toVehicle() {
		int naxles = numberOfAxles();
		// Sets with no axle readings (maxAxle -1) or only axle 1 yield null rather than a vehicle.
		if (naxles <= 1)
			return null;
		Vehicle result = new Vehicle(naxles);
		result.setTime(getFirstTime());
		result.setChannel(records[0].lane);
		result.setId(records[0].count);
		         
        result.setSpeed(speed);
        result.setLength(length);
        
        
			// Axle i takes its spacing from the record of axle i+1 (slot i); with three axles,
			// axles 1 and 2 get the averaged readings of axles 2 and 3, each divided by 100.
			for (int i=1;i<naxles;i++)
				result.getAxle(i).setSpacing(axleRecords[i].getAxleReading()/100d);
		
		currentIndex = -1;
		maxAxle = -1;
		return result;
	}
	
	public int getVehicleId() {
		if (currentIndex < 0)
			return -1;
		// The first record added fixes the vehicle id and, through getFirstTime, the vehicle time.
		return records[0].count;
	}
	
	
	public long getFirstTime() {
		if (currentIndex < 0)
			return -1L;
		return records[0].timeStamp;
	}

	public long timeSince(long compare) {
		return compare - getFirstTime();
	}
	
	public int numberOfAxles() {
		return maxAxle;
	}
	

}
