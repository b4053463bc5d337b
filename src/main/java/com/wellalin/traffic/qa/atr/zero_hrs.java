/*
 * Abstract alert that scans a subclass's hourly values and fires once a set number of consecutive
 * zeros appears inside an hour window. The window runs from fromHour up to, but not including,
 * toHour. When fromHour is greater than toHour, the window wraps past midnight and is scanned as
 * two separate pieces. Subclasses call setHours from afterSetBenchmarks; until then the
 * constructor's 7, 19 and 2 apply.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

public abstract class zero_hrs extends QualityAlert
{
    protected int fromHour,toHour,triggerZeros;
    private int sequentialZeros = 0;
    public zero_hrs()
    {
        fromHour=7;
        toHour=19;
        triggerZeros=2;
    }
    protected final void setHours(int from,int to,int zeros)
    {
        fromHour=from;
        toHour=to;
        triggerZeros=zeros;
    }
    public final String getDescription()
    {
        return "Check there are no consecutive zero " + this.getValueName() + " during " + this.periodName();
    }
    public final QAInterpretation interpret() throws Exception
	{
		return new QAInterpretation("Consecutive zero " + getValueName() + " found during " + this.periodName(),">= " + triggerZeros);	
	}
    private String getValueName()
    {
        if (this.getAffectedData()==AlertAffectedData.VOLUME)
            return "volumes";
        else if (this.getAffectedData()==AlertAffectedData.CLASS)
            return "truck volumes";
        // Any other affected-data kind gives null, which appears as "null" in the description and
        // interpretation text.
        return null;
    }
    protected abstract String periodName();
    protected abstract int[] get24HourValues();
    @Override public final boolean checksStation()
    {
        return false;
    }
    @Override public final boolean affectsStation() { return true; }
    @Override public boolean isOn()
    {
        // A zero or negative run length turns the alert off.
        return triggerZeros>0;
    }
    @Override public final boolean isTriggered() throws Exception
    { 
        if (!this.isOn()) return false;
    	int[] hourlyValues = get24HourValues();
    	// The counter is a field shared across calls, so it is reset before each scan.
    	sequentialZeros = 0;
        if (fromHour>toHour)
        {
            for (int i=0;i<toHour;i++)
            {
                int vol = hourlyValues[i];
                if (vol==0)
                {
                    sequentialZeros++;
                    if (sequentialZeros==triggerZeros) 
                        return true;
                }
                else
                    sequentialZeros=0;
            }
            // The counter resets between the two pieces, so zeros at hour 23 and hour 0 do not
            // join into one run. For example, a window from 19 to 7 scans hours 0 to 6, then 19 to
            // 23.
            sequentialZeros=0;
            for (int i=fromHour;i<24;i++)
            {
                int vol = hourlyValues[i];
                if (vol==0)
                {
                    sequentialZeros++;
                    if (sequentialZeros==triggerZeros) 
                        return true;
                }
                else
                    sequentialZeros=0;
            }
        }        
        else
        {
            // For example, a window of 7 to 19 that needs 2 zeros returns true at hour 11 when
            // hours 10 and 11 are zero. Equal bounds scan nothing and return false.
            for (int i=fromHour;i<toHour;i++)
            {
                int vol = hourlyValues[i];
                if (vol==0)
                {
                    sequentialZeros++;
                    if (sequentialZeros==triggerZeros) 
                        return true;
                }
                else
                    sequentialZeros=0;
            }
        }
        return false;
    }
}
