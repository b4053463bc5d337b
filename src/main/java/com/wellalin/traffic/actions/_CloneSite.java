/*
 * Copies an existing station under a new owner site id. It loads the station by numeric site id,
 * renames the station and its logging positions, and pushes it through the site importer in
 * create-or-update mode. It then adds the new station to each public group that the loaded station
 * belongs to. The web entry always clears the logger id and the TMG id, while the second doProcess
 * returns the id the import produced.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _CloneSite extends WIMNetAction
{
	@Override
	public String doProcess( Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		int siteid = request.assertInt( "siteid" );
		String newsiteid = request.assertString( "ownersiteid" );
		String road = request.getParameter( "name" );
		
		doProcess( siteid, newsiteid, road, true, true, app, meter );
		return "ok";
	}
	
	public int doProcess( int siteid, String newsiteid, String road, boolean clearLoggerID, boolean clearTMG, Application app, WimnetProgressMeter meter ) throws Exception
	{
		TrafficMonitoringStation site = getWimnetService().getPs().getPsSite().getStation( PsSiteSingleStationSearchKey.BY_SITEID, siteid, true );
		
		// A missing or empty name keeps the source station's road.
		if( road == null || road.length() == 0 )
			road = site.getRoad();
		
		// This check runs before any field of the loaded station is changed.
		getWimnetService().getNewStation().assertSiteDoesNotExist( newsiteid );
		site.setClientID( newsiteid );
		site.setRoad( road );
		if( clearLoggerID )
			site.setLoggerSiteId( null );
		if( clearTMG )
			site.setTMGID( null );
		
		for( int i = 0; i < site.size(); i++ )
		{
			// String concatenation builds the position ids, e.g. new id "ABC" with three positions
			// gives "ABC1", "ABC2", "ABC3".
			site.getPosition( i ).setClientID( site.getClientID() + ( i + 1 ) );
		}
		
		SitesUpload sul = getWimnetService().getImportStation();
		_SiteListener.StationImport_OneResult re = sul.pumpOneSite( meter.getUser(), site, null, SitesUpload.MODE_CREATE._3_CREATE_OR_UPDATE, true, false, meter );
		
		// Groups are read using the loaded station's id and assigned to re.siteid, the id returned
		// by the import.
		final SiteGroupList groups = sul.psg.getPublicStationGroups( site.getId() );
		PsSiteGroup.StationStationGroupAssignment sga = sul.psg.newBulkAssignment( meter.getUser(), true, true );
		try
		{
			for( int i = 0; i < groups.size(); i++ )
			{
				SiteGroup sg = groups.getGroup( i );
				sga.addStationToGroup( re.siteid, sg.getName(), null );
			}
		}
		finally
		{
			// Closing in finally ends the bulk assignment even when adding a group throws.
			sga.close();
		}
		
		log( meter.getUser(), "clonesite", siteid + ":" + re.siteid );
		return re.siteid;
	}
}
