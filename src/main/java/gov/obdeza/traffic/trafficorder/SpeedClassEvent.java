package gov.obdeza.traffic.trafficorder;

public class SpeedClassEvent
{
	private final int n;
	/** speed of the vehicle */ 
	public int v = 0;
	/** vwf band */
	public int w = 0;
	/** reporting period offset; only set when x is a multiple of n */
	public int f = 0;
	
	@Override
	public String toString() { return "Cls " + w + " " + v + " kph [" + f + "]"; }
	
	/**
	 * Decodes an event value
	 * @param opMode mode06 or mode07 (n = 4), or mode08 to mode12 (n = 16)
	 * @param x id, or x offset
	 * @param period Hourly or daily period in which this occurred
	 */
	public SpeedClassEvent(TrafficorderOperatingMode opMode, int x, SpeedAggregatesForPeriod period)
	{
		if (opMode == TrafficorderOperatingMode.mode06 || opMode == TrafficorderOperatingMode.mode07)
			n = 4;
		else if (opMode.ordinal() >= TrafficorderOperatingMode.mode08.ordinal() && opMode.ordinal() <= TrafficorderOperatingMode.mode12.ordinal())
			n = 16;
		else throw new RuntimeException("Incorrect mode");

		// n must be set before decoding since every branch divides by it.
		setVWF(x, period);
	}
	private void setVWF(int x, SpeedAggregatesForPeriod period)
	{
		// Multiples of n carry a period offset and reuse the last known speed instead of encoding
		// one.
		if (x % this.n == 0)
		{
			f = x/n;
			v = period.getLastSpeedKph();
		}
		else
		{
			// Otherwise x = n*y + w: the band is the remainder and y gives the offset from the
			// reference speed, even y above and odd y below. With n=4 and x=13: y=3, w=1, speed
			// r-2.
			int y = (int)Math.floor(x/n);
			w = x - n*y;
			if (y % 2 == 0)
				v = period.r + y/2;
			else 
				v = period.r - (y+1)/2;			
		}
	}
}
