/*
 * Adds stations to, or removes them from, a site group. The request action reads both groups, the
 * direction flag and a reason, then the overload either copies or removes stations and logs the
 * change under toGroup.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class _MergeSiteGroup extends WIMNetAction{
	
	@Override
	public String doProcess(Application application,
			BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception{
		String fromGroup = request.assertString("_sitegroup");
		String toGroup = request.assertString("togroup");
		boolean addRemove = request.assertBoolean("addremove");
		String reasonForAdding = request.getParameter("reason");
		doProcess(fromGroup, toGroup, addRemove, reasonForAdding, request.getUser());
		return "ok";
	}
	
	public int doProcess(String fromGroup, String toGroup, boolean addRemove, String reasonForAdding, User user)
		throws Exception{

		int result = 0;
		// true copies the stations of fromGroup into toGroup. false looks up the logger site IDs
		// of fromGroup and removes those IDs from toGroup. Both branches log addsitestogroup.
		if(addRemove == true){
			
			result = getWimnetService().getPs().getPsSitegroup().copyToGroup(user, fromGroup, toGroup);
		}else{
			int[] ids = getWimnetService().getPs().getPsSite().getLoggerSiteIDs(fromGroup);
			result = getWimnetService().getPs().getPsSitegroup().removeStationsFromGroup(user, ids, toGroup);
		}
		
		log(user, "addsitestogroup", toGroup);
		return result;
	}
}
