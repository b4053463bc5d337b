/*
 * Flags a station whose inbound/outbound volume split is too lopsided against the MAX_DIR_SPLIT
 * limit used by vol_split, but only for stations with more than 10 vehicles and at least three
 * directions.
 */
package com.wellalin.traffic.qa.atr;

public class conservation_flow extends vol_split 
{
	
	public QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		
		try
		{
			details.append("Current: ");
			details.append(formatPercent(getStationChecks().getInboundOutboundSplit()));
			details.append(" Benchmark: ");
			details.append(formatPercent(MAX_DIR_SPLIT));
		} 
		catch (Exception e) {}
		
		return new QAInterpretation ("Conservation of flow is out of range", details.toString());
	}

	
	public String getDescription() 
	{
		return "Check conservation of flow is outside tolerance";
	}

	
	public boolean isTriggered() throws Exception
	{
		if (getStationChecks().getTotalVolume() <= 10)
		{
			return false;
		}
		
		if (getStationChecks().getNumberOfDirections() < 3)
		{
			return false;
		}
		
		double split = getStationChecks().getInboundOutboundSplit();
		
		// Folding the split to 0.5 or above makes 0.3 and 0.7 equally lopsided; with a limit of
		// 0.65 both fold to 0.7 and trigger.
		if (split < 0.5)
		{
			split = 1 - split;
		}
		
		return (MAX_DIR_SPLIT - split < 0);
	}

	
	
	protected String getQAInterpretation() 
	{
		return "Conservation of flow is out of range";
	}
}
