/*
 * Reads a child length in the user's distance units and loads the parent station by station id. It
 * then moves one end of the parent's DFO range inward by that length and saves the new dfostart
 * and dfoend through a single property transaction. A station type of -1 sets the loaded parent's
 * client id to the child id, but the transaction writes only the two DFO values.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

/**
 * Adjusts the segment DFO range of a parent station for a new child segment length
 */
public class _CloneSiteSegment extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		final UnitFormatter uf = UnitFormatter.create( request.getUser() );
		// UnitFormatter turns the posted text into kilometres using the requesting user's unit
		// settings.
		final double childlengthKm = uf.parseMajorDistance( request.assertString( "childlength" ) );
		
		executeClone( request.getUser(), request.assertString("parentstationid"), childlengthKm, request.getParameter("newsegmentstartorend",true), request.assertString("childstationid"), request.assertInt("childtype"), request.getParameter("cloneannualstats",false) );
		return null;
	}
	
	private void executeClone( User user, String parentStationId, double newSegmentLengthKm, boolean newSegmentIsStartOrEnd, String childStationId, int stationType, boolean copyAnnualStats ) throws Exception
	{
		PsSite psStation = super.getWimnetService().getPs().getPsSite();
		TrafficMonitoringStation parentStation = psStation.getStation( PsSiteSingleStationSearchKey.BY_STATIONID, parentStationId, true );
		// Validation runs before anything is modified, so a rejected length leaves the station
		// untouched.
		validate( parentStation, newSegmentLengthKm, stationType );
		
		final boolean useParent = stationType == -1;
		parentStationId = parentStation.getClientID();
		
		if( useParent )
		{
			parentStation.setClientID( childStationId );
		}
		else
		{
			new TrafficMonitoringStation( parentStation.size() );
		}
		
		double oldFromKm = parentStation.getLRS_SegmentDFOStart();
		double oldToKm = parentStation.getLRS_SegmentDFOEnd();
		// A true flag moves the start value forward, otherwise shortens the end value, e.g. start 10 and end 25
		// with a 3 km child gives end 22.
		if( newSegmentIsStartOrEnd )
		{
			oldFromKm += newSegmentLengthKm;
		}
		else
		{
			oldToKm -= newSegmentLengthKm;
		}
		
		// Both DFO values go through one transaction, and the finally block closes it even when a
		// modify call throws.
		PsSite.ModifyStationPropertyTransaction mspt = super.getWimnetService().getPs().getPsSite().modifyStationProperties( user );
		try
		{
			mspt.modify( parentStation.getId(), "dfostart", oldFromKm );
			mspt.modify( parentStation.getId(), "dfoend", oldToKm );
		}
		finally
		{
			mspt.close();
		}
	}
	
	private void validate( TrafficMonitoringStation station, double newSegmentLength, int stationType ) throws Exception
	{
		// The comparison uses >=, so a child equal in length to the parent segment is also
		// rejected, e.g. a 15 km segment refuses 15 but accepts 14.9.
		if( newSegmentLength >= station.getLRS_SegmentLengthKm() )
			throw new Exception( "New traffic segment length is greater than previous value" );
		final boolean useParent = stationType == -1;
	}
}
