/*
 * Deletes one named statistic for one station and year. The year is first checked as locked, then
 * a PsPublications deleter is obtained and closed in a finally block whether or not the delete
 * succeeds.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.PsPublications;

public class _PublicationDeleteAnnualStatisticsFromStation extends WIMNetAction {

	
	/**
	 * Params:
	 * ownersiteid	string
	 * _yearfrom	int
	 * property		string
	 */
	public String doProcess(Application application,BIASServletRequestWrapper req,WimnetProgressMeter meter)  throws Exception{
		// All three parameters are required through assert calls, and _yearfrom must be an int.
		doProcess(req.getUser(),
				req.assertString("ownersiteid"),
				req.assertInt("_yearfrom"),
				req.assertString("property"));
		
		return "ok";
	}
	

	
	private void doProcess(User user,String stationName,int year,String statistic) throws Exception {
			
		//year must be locked
		super.getWimnetService().getSecurityBroker().assertLockedDataYear(user,year);
		
		// The deleter is tied to this user and must be closed, which the finally block below
		// ensures.
		PsPublications.PublicationsStatsDeleter deleter = super.getWimnetService().getPs().getPsPublications().getDeletion(user);
		try {
			deleter.deletePublicationStatForStation(stationName,year,statistic);
		}
		finally {
			deleter.close();
		}
		
	}


	

}
