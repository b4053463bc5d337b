package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _CloneLocation extends WIMNetAction
{
	@Override
	public String doProcess( Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		// Returns the new location id as text; the "dir" flag defaults to true, so the clone keeps
		// the source direction unless the request says otherwise.
		int locid = doProcess( request.getUser(), request.assertInt( "_locid" ), request.getParameter( "dir", true ) );
		return Integer.toString( locid );
	}

	/**
	 * Returns locid for new position
	 */
	public int doProcess( User user, int locid, boolean sameDir ) throws Exception
	{
		// The station is looked up by the source locid, and lp is that station's own position
		// object, which is then modified in place and stored as the new location.
		TrafficMonitoringStation sitenav = this.getWimnetService().getPs().getPsSite().getStation( PsSiteSingleStationSearchKey.BY_LOCID, locid, true );
		LoggingPosition lp = sitenav.getPositionById( locid );

		// use the next free lane in the target direction
		lp.setLane( computeNewLane( sitenav, lp, sameDir ) );

		// for the opposite direction, switch to the from direction
		try
		{
			// If the from direction cannot be read, the clone stays in the source direction but
			// keeps the lane computed for the opposite one.
			if( !sameDir )
				lp.setDirection( lp.getFromDirection() );
		}
		catch( Exception exc )
		{ // ignore, dont set the other direction
		}

		// The channel is one past the current position count, e.g. a station with 4 positions
		// gives channel 5.
		sitenav.setPositionChannel( lp, sitenav.size() + 1 );
		return doProcess( user, lp, sitenav.getId(), sitenav.isVBV() );
	}

	/**
	 * Computes the next lane in the direction of the logging position selected by sameDir.
	 */
	public static int computeNewLane( TrafficMonitoringStation station, LoggingPosition lp, boolean sameDir )
	{
		// find the highest lane number in this direction
		try
		{
			int max = 0;
			for( LoggingPosition lpInDir : station.getLoggingPositions().getDirection( lp.getDirection( sameDir ), true ) )
			{
				if( lpInDir.getLaneAsInt() > max )
					max = lpInDir.getLaneAsInt();
			}
			return max + 1;
		}
		catch( Exception ex )
		{
			// If the direction's positions cannot be listed, falls back to the source lane plus
			// one.
			return lp.getLaneAsInt() + 1;
		}
	}

	/**
	 * Adds lp to site siteid and returns the new locid; VBV sites also get a VBV setup for the new
	 * location.
	 */
	public int doProcess( User user, LoggingPosition lp, int siteid, boolean isVBV ) throws Exception
	{
		int newlocid = this.getWimnetService().getPs().getPsSite().addLocation( user, lp, siteid );
		if( isVBV )
		{
			this.getWimnetService().getDBSetup().newVBV( newlocid );
		}
		return newlocid;
	}
}
