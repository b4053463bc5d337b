/*
 * Collects speed-class events for one period, with a reference speed r used to decode them and a
 * link to the previous period. getLastSpeedKph walks back through earlier periods when this one
 * has no events, returning 0 if none has any.
 */
package gov.obdeza.traffic.trafficorder;

import java.util.ArrayList;
import java.util.List;

/**
 * VWF counting
 * */

public class SpeedAggregatesForPeriod
{
	public SpeedAggregatesForPeriod(SpeedAggregatesForPeriod lastPeriod, int refspd)
	{
		r = refspd;
		this.lastPeriod = lastPeriod;
	}
	public final int r;
	private final SpeedAggregatesForPeriod lastPeriod;
	public final List<SpeedClassEvent> events = new ArrayList<SpeedClassEvent>();
	
	public int z1, z2, z3, z4, z5;

	public SpeedClassEvent add(TrafficorderOperatingMode opMode, int value)
	{
		SpeedClassEvent s = new SpeedClassEvent(opMode, value, this);
		this.events.add(s);
		return s;
	}
	
	public int getLastSpeedKph() { 
		if (this.events.size() > 0)
			return this.events.get(this.events.size()-1).v;
		
		if  (this.lastPeriod != null)
			return this.lastPeriod.getLastSpeedKph();
		
		return 0;
	}

}
