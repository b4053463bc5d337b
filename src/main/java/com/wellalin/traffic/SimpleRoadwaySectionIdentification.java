/*
 * Default roadway section identification with no variants. fromLRSId accepts any value without
 * parsing or storing it, the id is empty, the LRS term is always LRS ID, and getVariant returns
 * null for every index.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

/**
  * The default roadway section identification
  */
class SimpleRoadwaySectionIdentification extends RoadwaySectionIdentificationSystem
{
	
	public SimpleRoadwaySectionIdentification()
	{

	}

	public void fromLRSId(String value) throws ParseException
	{
	}

	public boolean isExtended() 
	{
		return false;
	}

	public String getDescription() 
	{
		return "Default roadway section naming";
	}

	public String getId() 
	{
		return "";
	}

	public int numberOfVariants() 
	{
		return 0;
	}

	public String getLRSIDTerm(int variant) 
	{
		return "LRS ID";
	}

	public RoadwaySectionIdVariant getVariant(int variant)
	{
		return null;
	}
}
