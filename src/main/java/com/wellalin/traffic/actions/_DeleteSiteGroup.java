package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.ps.PsTrafficFactorsAndBands;

/**
 * Deletes a station group, optionally with its stations, time filters, traffic factors and realm
 * resource.
 */
public class _DeleteSiteGroup extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		/*
		 * collect parameters 
		 */
		String groupname = request.assertString("_sitegroup");
		boolean warn = request.getParameter("warn", false);
		boolean deletesites = request.getParameter("deletesites", false);
		boolean stopIfOneStationDeleteFails = request.getParameter("failonerror", true);
		boolean deleteTrafficData = request.getParameter("deletetrafficdata",true);
		boolean deleteTrafficFactors = request.getParameter("deletetrafficfactors", false);
		/*
		 * do the action
		 */
		doProcess(request.getUser(), groupname, warn, deletesites, stopIfOneStationDeleteFails, deleteTrafficData, deleteTrafficData, deleteTrafficFactors, meter);
		
		/*
		 * manage location context
		 */
		LocationContext lc = request.getLocationContext();
		// Resets the context only when it currently refers to the deleted group.
		if (lc.getSiteGroupName().equals(groupname)) {
			lc.reset(false, true); // reset all sites IDs
		}
		
		/*
		 * return
		 */
		return "ok";
	}
	
	
	/**
	 * do process
	 * @param user
	 * @param groupname
	 * @throws Exception
	 */
	public void doProcess(User user, String groupname, WimnetProgressMeter meter) throws Exception {
		// Defaults: no warning, stations kept, publications not deleted, traffic factors deleted.
		doProcess(user, groupname, false, false, true, false, false, true, meter);
	}

	/**
	 * do process
	 * @param user
	 * @param groupName
	 * @param warnIfSitesExist
	 * @param deleteSites
	 * @param deletePublicationsData
	 * @param deleteTrafficData
	 * @param deleteTrafficFactors
	 * @throws Exception
	 */
	public void doProcess(User user, String groupName, boolean warnIfSitesExist, boolean deleteSites,
			boolean stopIfOneStationDeleteFails,
			boolean deletePublicationsData, boolean deleteTrafficData, boolean deleteTrafficFactors, WimnetProgressMeter meter) throws Exception {
		/*
		 * get group to check types and resource name
		 */
		SiteGroup stationGroup = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName);
		// Business rules may veto the delete before anything is removed.
		getWimnetService().getApplicationCustomizationFactory().getStationBusinessRules().checkDelete(stationGroup);
		/*
		 * get sites
		 */
		int[] ids = null;
		// ids stays null unless warning or deleting, and is read only under those same flags.
		if (warnIfSitesExist || deleteSites) {
			ids = getWimnetService().getPs().getPsSite().getLoggerSiteIDs(groupName);
		}
		/*
		 * refuse to delete a group that still contains sites
		 */
		if (!deleteSites && warnIfSitesExist && ids.length!=0) {
			// Only raised when warning is asked for and stations are kept, e.g. 3 remaining ids
			// stop the delete.
			ThrowWimnetException.groupContainsSites(groupName, ids.length);
		}
		/*
		 * delete stations
		 */
		if (deleteSites) {
			boolean addToLogFile = true;

			meter.action("Deleting stations",  ids.length);
			meter.setProgressTarget(ids.length);
			meter.setAddProgressUpdatesToHistory(false);
			_DeleteSite dsaction = new _DeleteSite();
			for (int i=0; i<ids.length; i++) {
				try {
					// Passes a null meter to the single-station delete; the group meter tracks the
					// overall count.
					dsaction.doProcess(user, ids[i], deletePublicationsData, deleteTrafficData, addToLogFile, null);
				} catch (Exception ex) {
					if(stopIfOneStationDeleteFails) {
						// With failonerror false, a failed station is logged under its id and the
						// rest still get deleted.
						throw ex;
					} else {
						meter.error("" + ids[i], ex);
					}
				}
				meter.progress(i + 1);
			}
		}
		
		/*
		 * remove group timefilters
		 */
		getWimnetService().getPs().getPsTimeFilters().deleteByObjectId(user, TimeFilterGroupLevel.STATIONGROUP, groupName);
		
		/*
		 * remove traffic factors
		 */
		if (stationGroup.getCategory().hasTrafficFactors() && deleteTrafficFactors) {
			PsTrafficFactorsAndBands psTF = getWimnetService().getPs().getPsTrafficFactors();
			try {
				// Any failure listing or deleting traffic factors is ignored, leaving later
				// factors undeleted.
				EstimationProfileList list = psTF.getByStationGroup(groupName);
				for (int i=0; i<list.size(); i++) {
					psTF.delete(user, list.get(i).getName());
				}
			}
			catch (Exception ex) {
				// ignore
			}
		}

		/*
		 * remove from group
		 */
		getWimnetService().getPs().getPsSitegroup().removeAllStationsFromGroup(user, groupName);
		/*
		 * remove group metadata
		 */
		getWimnetService().getPs().getPsSitegroup().deleteStationGroup(user, groupName);
		/*
		 * drop all realm resource. If not using realm security, deleteResource will gently fail
		 */
		try {
			getWimnetService().getApplication().getRealm().getElementManager().deleteResource(user, stationGroup.getResourcename());
		}
		catch (Exception ex) {
			// ignore
		}
		
		meter.action("deleted group", groupName);
		
	}
}
