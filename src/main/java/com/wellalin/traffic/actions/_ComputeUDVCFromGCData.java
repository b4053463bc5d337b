/*
 * Classifies each vehicle record in posted encoded traffic data with a named user-defined
 * classifier. It returns one "Class n<br />" fragment per record as a single HTML string. Decoding
 * uses the inherited decode method, and an empty observation list yields an empty string.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleClassifier;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;

public class _ComputeUDVCFromGCData extends GCDataAction
{
	@Override
	public String doProcess( final Application app, final BIASServletRequestWrapper request, final WimnetProgressMeter meter ) throws Exception
	{
		final String data = request.assertString( "data" );
		final String udvcname = request.assertString( "udvcname" );

		VehicleClassifier vc = getWimnetService().getUDVCQuery().getClassifier( udvcname );

		// decode the data
		RawTrafficData rtd = decode( data );

		// classify each observation
		StringBuilder result = new StringBuilder();
		for( VehicleRec rec : rtd.observations() )
		{
			// Each record is converted together with the header's S value before the classifier
			// sees it.
			Vehicle aVehicle = WellalinPRNData.convertVehicle( rec, rtd.header.S );
			int vclass = vc.getVehicleClass( aVehicle );
			result.append( "Class " + vclass + "<br />" );
		}
		return result.toString();
	}

}
