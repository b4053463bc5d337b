/*
 * Accumulates vehicle counts for one hour, by channel and by class, plus a speed sum, and turns
 * them into an HourlyTallyRecord. The caller adds vehicles, calls toTally when the hour ends, then
 * calls reset before adding the next hour's vehicles.
 */
package com.caldelin.wim.citylink;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.GregorianCalendar;

class CityLinkTallyThing {
	private int maxChannelId;
	private int numberOfClasses;

	/**
	 * Counts every vehicle ever added; reset does not clear it.
	 */
	int total = 0;
	int[][] classByLane;
	int[] volByLane;
	private double sumSpeeds;
	private int countVehs;
	
	public CityLinkTallyThing(int maxChannelId, int numberOfClasses) {
		this.maxChannelId = maxChannelId;
		this.numberOfClasses  = numberOfClasses;
		reset();
	}
	
	public void addVehicle(Vehicle veh) {
		// The channel must be in 0..maxChannelId and the class in 0..numberOfClasses, or an index
		// exception is thrown.
		classByLane[veh.getChannel()][veh.getVehicleClass()]++;
		volByLane[veh.getChannel()]++;
		sumSpeeds += veh.getSpeed();		
		countVehs++;
		total++;
	}
	
	public void reset() {
		classByLane = new int[maxChannelId+1][numberOfClasses + 1];
		volByLane = new int[maxChannelId+1];
		countVehs=0;
		sumSpeeds=0;
	}

	public HourlyTallyRecord toTally(int[] yMdHms_lastVehicle) {
		
		
		// The tally starts at the top of the given hour; the month is stored 1-based, so 1 is
		// subtracted for the calendar.
		GregorianCalendar gcTally = TimeUtils.newCalendar(
				yMdHms_lastVehicle[0], 
				yMdHms_lastVehicle[1] - 1,
				yMdHms_lastVehicle[2], 
				yMdHms_lastVehicle[3], 0, 0, 0);
		HourlyTallyRecord tally = new HourlyTallyRecord(gcTally.getTimeInMillis(), 1,
				maxChannelId);

		for (int channelId = 1; channelId < maxChannelId + 1; channelId++) {
			tally.getHourlyChannelTally(channelId).getHourlySummary()
					.setVehClassCounts(
							this.classByLane[channelId], 0);
			tally.getHourlyChannelTally(channelId).getHourlySummary().setVehCount(
					volByLane[channelId]
			);
			// The average is over all vehicles in the hour, so every channel gets the same value;
			// it is skipped when the count is zero to avoid dividing by zero.
			if (countVehs>0) {
				tally.getHourlyChannelTally(channelId).getHourlySummary().setAvgSpeed(sumSpeeds/countVehs);
			}
		}
		return tally;
	}
}
