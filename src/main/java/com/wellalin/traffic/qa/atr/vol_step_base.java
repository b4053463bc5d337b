/*
 * Shared logic for hourly step alerts. isTriggered checks isOn and then asks the subclass for a
 * drop hour, which the subclasses shown compute with getVolumeDropHour(int[]) on station or lane
 * volumes. Both thresholds are loaded once in afterSetBenchmarks, from parameters each subclass
 * supplies.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public abstract class vol_step_base extends QualityAlert
{
	/**
	 * The tolerance starts at -1 and the base at 0, and each keeps that value if its lookup fails.
	 */
	private double VOL_DROP_TOLERANCE=-1,VOL_DROP_TOLERANCE_BASE=0;
	@Override protected final void afterSetBenchmarks() throws Exception
	{
		try
		{
			this.VOL_DROP_TOLERANCE=benchmarks.getBenchmarkDouble(this.getDropParam());
			this.VOL_DROP_TOLERANCE_BASE=benchmarks.getBenchmarkDouble(this.getDropParamBase());
		} catch (Exception e)
		{
		}
		// This lookup repeats on its own so the base is still read when the tolerance lookup
		// throws before reaching it.
		try
		{
			this.VOL_DROP_TOLERANCE_BASE=benchmarks.getBenchmarkDouble(this.getDropParamBase());//different from above, can default to zero
		} catch (Exception e)
		{
		}
	}
    @Override public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }
    @Override public boolean affectsStation() { return true; }
	@Override public boolean isOn()
	{
		return this.getDropParam().isOn(VOL_DROP_TOLERANCE);
	}
	@Override public final boolean isTriggered() throws Exception
	{
		if (!this.isOn()) 
			return false;
		return (this.getVolumeDropHour()>-1);
	}
	@Override public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		try
		{
			int stepHour = this.getVolumeDropHour();
			details.append("Greater than ");
			details.append((int)VOL_DROP_TOLERANCE);
			details.append(" vehicles at ");
			details.append(stepHour);
			details.append(":00");
		} catch (Exception e)
		{
		}
		return new QAInterpretation("Sudden step change in hourly volumes",details.toString());
	}
	/** Returns the hour next to a near-zero hour whose volume exceeds the drop tolerance, or -1 if none */
	protected int getVolumeDropHour(int[] volumes)
	{
		// The array needs at least two entries. The ends are checked first, then the interior
		// hours in order, with the earlier neighbour tested before the later one. For example,
		// with tolerance 50 and base 0, volumes[5]=0 next to volumes[4]=120 returns 4. A last
		// entry of 0 after an entry above 50 returns volumes.length.
		if (volumes[0]<=VOL_DROP_TOLERANCE_BASE && volumes[1]>VOL_DROP_TOLERANCE)
			return 1;
		if (volumes[volumes.length-1]<=VOL_DROP_TOLERANCE_BASE && volumes[volumes.length-2]>VOL_DROP_TOLERANCE)
			return volumes.length;
		for (int i=1;i<volumes.length-1;i++)
		{
			if (volumes[i]<=VOL_DROP_TOLERANCE_BASE)
			{
				if (volumes[i-1]>VOL_DROP_TOLERANCE)
					return i-1;		
				if (volumes[i+1]>VOL_DROP_TOLERANCE)
					return i+1;
			}
		}
		return -1;
	}
	protected abstract int getVolumeDropHour() throws Exception;
	protected abstract QCBenchmarkParamEnum getDropParam();
	protected abstract QCBenchmarkParamEnum getDropParamBase();
}
