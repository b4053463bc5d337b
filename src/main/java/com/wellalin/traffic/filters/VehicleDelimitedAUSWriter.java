/*
 * Comma-delimited writer that uses the site's CRPCALUtils calculator as legal classifier and adds
 * station ID and timefilters columns, filled from the site's client ID and each vehicle.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

import org.solrinix.cal44.CRPCALUtils;

public class VehicleDelimitedAUSWriter
    extends
    VehicleDelimitedWriter
{
	public VehicleDelimitedAUSWriter( )
	{
		options.Delimiter = ",";
	}

	protected EnforcementFilter createLegalClassifier( ) throws Exception
	{
		return CRPCALUtils.getCalculator( super.getSite( ) );
	}

	protected String[] getCustomFixedHeaders( )
	{
		return new String[] {"STATION_ID", "TIMEFILTERS" };
	}

	protected void getCustomFixedFields( Vehicle vehicle, String[] result )
	{
		result[0] = super.getSite( ).getClientID( );
		result[1] = vehicle.getTimefilters( );
	}
}
