/*
 * Creates a new station group with the source group's category, year and public flag, then copies
 * the source group's members into it with copyToGroup. The description defaults to the source
 * description plus "_1", so "Main roads" becomes "Main roads_1". The log entry records the source
 * group name.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.PsSiteGroup;

public class _CloneSiteGroup extends WIMNetAction
{
	@Override
	public String doProcess( Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter ) throws Exception
	{
		final User user = request.getUser();
		final String fromGroupName = request.assertString( "_sitegroup" );
		
		final PsSiteGroup psG = getWimnetService().getPs().getPsSitegroup();
		final SiteGroup sg = psG.getSiteGroup( fromGroupName );
		final String desc = request.getParameter( "groupdesc", sg.getDescription() + "_1" );
		
		final SiteGroup newsg = getWimnetService().getNewStationGroup().doProcessNoPolygon( null, desc, sg.getCategory(), sg.getYear(), sg.isPublic(), user, null );
		
		psG.copyToGroup( user, fromGroupName, newsg.getName() );
		
		log( user, "clonesitegroup", fromGroupName );
		
		return "ok";
	}
}
