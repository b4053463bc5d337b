/*
 * Default station identification that keeps only the raw station id string. set stores it, reset
 * clears it to null, and toStationId returns it unchanged for every display format. It declares no
 * fields, no field definitions and no primary region field (-1), and searches need at least three
 * starting characters.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

class SimpleStationIdentification extends StationIdentification
{
	private String stationId;

	public SimpleStationIdentification() 
	{
	}

	@Override
	public String getSystemName()
	{
		return "Default identification";
	}

	@Override
	public boolean isExtended() 
	{
		return false;
	}

	@Override
	public String toStationId(int displayFormatID) 
	{
		// Returns null before set is called and after reset.
		return stationId;
	}

	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation()
	{
		return new StationIdentificationUserInformation(null);
	}

	@Override
	public int getMinimumNumberOfStartingCharsForSearch()
	{
		return 3;
	}

	@Override
	public int getPrimaryRegionFieldId() 
	{
		return -1;
	}

	@Override
	public void reset() 
	{
		stationId=null;
		
	}

	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy)
			throws Exception
	{
		// The regional hierarchy is ignored and nothing is validated, so this implementation never
		// throws.
		this.stationId=stationId;
		
	}

	@Override
	public StationIdentificationField[] getFields(User user) 
	{
		return new StationIdentificationField[0];
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) 
	{
		return new StationIdentificationFieldDefinition[0];
	}
}
