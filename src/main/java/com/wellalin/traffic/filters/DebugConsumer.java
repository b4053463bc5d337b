/*
 * Prints one line per vehicle or tally to standard output once the summary's incoming count for
 * that kind exceeds a threshold. Each line gives location and id and a millisecond timestamp, then
 * axle count, class and speed for vehicles, or size, hour and vehicle count for tallies. Every
 * object is passed on.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugConsumer
extends VehicleConsumer
{
	public DebugConsumer()
	{
		super(3, true);
	}
	
	public DebugConsumer(int showVehicleAfter) {
		this();
		// This replaces the -1 set during this(). With a threshold of 10, printing starts when the
		// incoming count reaches 11.
		threshold = showVehicleAfter;
	}

	/**
	 * Static, so one formatter is shared by every DebugConsumer instance.
	 */
	private static SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	private static void debug(WimnetObject obj)
	{
		System.out.print(obj.getLocId() + ":" + obj.getId() + " " + sdf.format(new Date(obj.getTime())));

		if (obj instanceof Vehicle) {
			Vehicle v = (Vehicle) obj;
			System.out.print(" " + v.numberOfAxles() + " " + v.getVehicleClass() + " " + v.getSpeed());
		}
		else if (obj instanceof WimnetTally) {
			WimnetTally v = (WimnetTally) obj;
			System.out.print(" " + v.size() + " " + v.getHour() + " " + v.getVehCount());
		}

		System.out.println();
	}

	/**
	 * With the default of -1, any incoming count of zero or more prints.
	 */
	private int threshold = -1;

	@Override
	public boolean doFilter(Vehicle v)
	{
		if (getSummary().numberVehiclesIn > threshold)
			debug(v);

		return true;
	}
	
	@Override
	public boolean doFilter(WimnetTally v)
	{
		if (getSummary().numberTalliesIn > threshold)
			debug(v);

		return true;
	}
}
