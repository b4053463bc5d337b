/*
 * Joins the site's correction filters at init and passes every vehicle through unchanged.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

public class VehicleCorrecter extends VehicleFilter
{

	public void doInit() throws Exception
	{
		super.getSite().getCorrection().joinFilters( this );

		return;
	}

	public boolean doFilter( Vehicle vehicle ) throws Exception
	{
		return true;
	}
}
