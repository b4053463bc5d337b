/*
 * Generates a synthetic year of vehicle records from an hourly truck-volume profile and forwards
 * each one down the chain. The address-taking entry point collects the id of every site position
 * and starts at January 1 three years before the current year. The overload with explicit
 * arguments does the generating.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.RandomVehicleFactory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.GregorianCalendar;

public class RandomTrafficProducer extends TrafficFileDecoder {

	@Override
	public void doProduce(String address) throws Exception  {
		// create traffic patterns
		int[] truckVolumesPerHour=
			new int[]{ 1,1,1,2,3,6,8,14,20,13,10,8,8,8,10,12,13,11,10, 5,2,1,1,1 };
		int[] locids = new int[this.getSite().size()];
		for (int i = 0; i < locids.length; i++) {
			locids[i] = this.getSite().getPosition(i).getId();
		}

		doProduce(locids, TimeUtils.currentYear()-3, truckVolumesPerHour);
	}

	public void doProduce(int[] locids, int year, int[] truckVolumesPerHour) throws Exception {

		GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1, 0, 0, 0, 0);

		// one pass per hour of a 365-day year
		for (int i = 0; i < 8760; i++) {

			int truckVolumePerLanePerHour = truckVolumesPerHour[gc.get(GregorianCalendar.HOUR_OF_DAY)];

			// now create vehicles
			long currentMSecs=gc.getTimeInMillis();
			// Spreads the hour's vehicles evenly over all positions, and the +1 keeps the divisor
			// above zero when the hour's volume is zero. For example, 4 positions at 10 per hour
			// gives 3.6E06/41, about 87805 ms between vehicles.
			double millisecondsPerVeh=(3.6E06/(locids.length*truckVolumePerLanePerHour+1));
			for (int v=0; v<truckVolumePerLanePerHour; v++) {
				for (int s = 0; s < locids.length; s++) {

					Vehicle next = RandomVehicleFactory.anything(locids[s]);
					next.setTime(currentMSecs);
					currentMSecs+=millisecondsPerVeh;
					this.forward(next);
				}
			}
			gc.add(GregorianCalendar.HOUR_OF_DAY, 1);
		}
	}
}
