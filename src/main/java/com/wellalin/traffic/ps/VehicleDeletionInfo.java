/*
 * Reports how many axles, vehicles and comments a deletion removed, plus any error it raised.
 */
package com.wellalin.traffic.ps;

public class VehicleDeletionInfo
{
	public int deletedAxles;
	public int deletedVehicles;
	public int deletedComments;
	public Exception error;
	
	public boolean hasError()
	{
		return error != null;
	}

	public boolean didDelete()
	{
		return deletedVehicles > 0 ? true : false;
	}

	public void setAxles(int value)
	{
		this.deletedAxles = value;
	}

	public void setVehicles(int value)
	{
		this.deletedVehicles = value;
	}

	public void setComments(int value)
	{
		this.deletedComments = value;
	}

}
