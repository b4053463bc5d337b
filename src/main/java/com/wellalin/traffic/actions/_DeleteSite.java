/*
 * Deletes a traffic monitoring station together with the data that depends on it: publications,
 * feature-pack and survey-schedule entries, time filters, vehicle images, tallies and imported
 * files, site file content, and group membership, before the station record itself. The request
 * entry point reads "siteid", runs the deletion and resets the session location context if it
 * points at the removed site. Two public overloads find the station by site id or by
 * station/logger id, and both hand it to one private worker. The worker records the timing and any
 * error of each step in a DeleteStationResult, whose text form is what the request returns.
 * deleteLocation applies similar cleanup to a single location.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _DeleteSite extends WIMNetAction {

	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		/*
		 * collect parameters 
		 */
		int siteid = request.assertInt("siteid");
		/*
		 * do the action
		 */
		DeleteStationResult result = doProcess(request.getUser(), siteid, true, true, true, meter);
		/*
		 * manage location context
		 */
		try {
			// Resetting the location context is best effort: any exception here is swallowed, so a
			// deletion that has already completed still returns its result text.
			LocationContext lc = request.getLocationContext();
			// The context is reset only when it currently points at the deleted site; contexts for
			// other sites are left as they are.
			if (lc.getSiteId()==siteid) {
				lc.reset(false, true);
			}
		}
		catch (Exception ex) {
		}
		/*
		 * return
		 */
		return result.toString();
	}
	

	
		
	/**
	 * do process
	 * @param user
	 * @param stationId
	 * @param deletePublicationsData
	 * @param deleteVehicleData
	 * @param addToLogFile
	 * @return DeleteStationResult
	 * @throws Exception
	 */
	public DeleteStationResult doProcess(User user, String stationId, boolean deletePublicationsData, boolean deleteVehicleData, boolean addToLogFile, WimnetProgressMeter meter) throws Exception {
		/*
		 * get station
		 */
		TrafficMonitoringStation spn = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationId, true);
		/*
		 * do the process
		 */
		DeleteStationResult result = new DeleteStationResult(spn);
		// The worker fills the result in place; if the worker throws, the exception propagates and
		// the result is not returned.
		doProcess(user, spn, deletePublicationsData, deleteVehicleData, addToLogFile, result, meter);
		return result;
	}
	
	/**
	 * do process
	 * @param user
	 * @param siteid
	 * @param deletePublicationsData
	 * @param deleteVehicleData
	 * @param addToLogFile
	 * @return DeleteStationResult
	 * @throws Exception
	 */
	public DeleteStationResult doProcess(User user, int siteid, boolean deletePublicationsData, boolean deleteVehicleData, boolean addToLogFile, WimnetProgressMeter meter) throws Exception {
		/*
		 * get station
		 */
		TrafficMonitoringStation spn = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
		/*
		 * do the process
		 */
		DeleteStationResult result = new DeleteStationResult(spn);
		doProcess(user, spn, deletePublicationsData, deleteVehicleData, addToLogFile, result, meter);
		return result;
	}

	/**
	 * Timing and error record for one deletion step, where name is the label printed by toString.
	 */
	public class DeleteStationElement {
		private DeleteStationElement(String name) {
			this.name = name;
		}
		public final String name;
		
		/**
		 * The value 0 means the step has not started; wasStarted and getMSecsToPerform both rely
		 * on this.
		 */
		private long started = 0;
		public long getStarted() {
			return started;
		}
		
		private long completed = 0; 
		public Exception error;
		
		/**
		 * For example, started=1000 and completed=1250 give 250. If start ran but complete has not
		 * yet run, completed is still 0 and the difference is negative.
		 */
		public long getMSecsToPerform() {
			if (started == 0) {
				return 0;
			}
			return completed - started;
		}
		private void start() {
			started = System.currentTimeMillis();
		}
		public boolean wasStarted() {
			return started > 0;
		}
		/**
		 * Called with null on success and with the caught exception by the steps wrapped in try
		 * blocks.
		 */
		private void complete(Exception e) {
			error = e;
			completed = System.currentTimeMillis();
		}
		/**
		 * Gives, for example, "Feature Packs runtime=250 error=msg". A step that was skipped
		 * prints only its name.
		 */
		public String toString() {
			StringBuilder result = new StringBuilder(name);
			if (wasStarted()) {
				result.append(" runtime=" + getMSecsToPerform());
			}
			if (error!=null) {
				result.append(" error=" + error.getMessage());
			}
			return result.toString();
		}
	}

	
	/**
	 * Holds one element per deletion step. Elements for steps skipped by flags or by the
	 * physical-station check stay unstarted.
	 */
	public class DeleteStationResult {
		public final TrafficMonitoringStation station;

		private DeleteStationResult(TrafficMonitoringStation spn) {
			station = spn;
		}

		public final DeleteStationElement publications = new DeleteStationElement("Publications");
		public final DeleteStationElement featurePack = new DeleteStationElement("Feature Packs");
		public final DeleteStationElement surveySchedule = new DeleteStationElement("Survey Schedule");
		public final DeleteStationElement timefilters = new DeleteStationElement("Time Filters");
		public final DeleteStationElement fileContent = new DeleteStationElement("File Content");
		public final DeleteStationElement groups = new DeleteStationElement("Station Groups");
		public final DeleteStationElement importFiles = new DeleteStationElement("Import Files");
		public final DeleteStationElement tallyImages = new DeleteStationElement("Tally images");
		public final DeleteStationElement stationRecord = new DeleteStationElement("Station Record");

		/**
		 * Joins all nine elements in a fixed order, separated by "; ".
		 */
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(publications.toString()); result.append("; ");
			result.append(featurePack.toString()); result.append("; ");
			result.append(surveySchedule.toString()); result.append("; ");
			result.append(timefilters.toString()); result.append("; ");
			result.append(fileContent.toString()); result.append("; ");
			result.append(groups.toString()); result.append("; ");
			result.append(importFiles.toString()); result.append("; ");
			result.append(tallyImages.toString()); result.append("; ");
			result.append(stationRecord.toString());
			
			return result.toString();
		}
	}
	
	/**
	 * do process
	 * @param spn
	 * @param deletePublicationsData
	 * @param addToLogFile
	 * @throws Exception
	 */
	private void doProcess(User user, TrafficMonitoringStation spn, boolean deletePublicationsData, boolean deleteVehicleData, boolean addToLogFile, DeleteStationResult result, WimnetProgressMeter meter) throws Exception {
		/*
		 * get site id
		 */
		int siteid = spn.getId();

		/*
		 * delete publications data
		 */
		if (deletePublicationsData) {
			// This step is not wrapped, so a publications failure propagates and aborts every
			// later step.
			result.publications.start();
			getWimnetService().getPs().getPsPublications().deleteStation(user, spn.getClientID());
			result.publications.complete(null);
		}
		
		/*
		 * remove from feature packs
		 */
		try {
			// A feature-pack failure is caught and stored so that the remaining steps still run.
			// It is rethrown only after the station record has been deleted.
			result.featurePack.start();
			getWimnetService().getFeatures().deleteStation(user, spn.getClientID());
			result.featurePack.complete(null);
		}
		catch (Exception ex) {
			result.featurePack.complete(ex);
		}
		
		/*
		 * remove from survey schedule
		 */
		try {
			// A survey-schedule failure is recorded in the result only and is never rethrown.
			result.surveySchedule.start();
			getWimnetService().getPs().getPsSurveySchedule().deleteStation(user, spn.getClientID());
			result.surveySchedule.complete(null);
		}
		catch (Exception ex) {
			result.surveySchedule.complete(ex);
		}		
		
		/*
		 * remove station timefilter
		 */
		result.timefilters.start();
		// Station-level time filters are keyed by the station id as a string.
		getWimnetService().getPs().getPsTimeFilters().deleteByObjectId(user, TimeFilterGroupLevel.STATION, Integer.toString(spn.getId()));
		result.timefilters.complete(null);
		
		/*
		 * if a physical station
		 */
		if (spn.isPhysical()) {
			/* 
			 * delete location timefilters
			 */
			for (int i=0; i<spn.size(); i++) {
				// Location time filters are deleted for every position of the station. These
				// deletions are not timed by any result element.
				int locid = spn.getPosition(i).getId();
				getWimnetService().getPs().getPsTimeFilters().deleteByObjectId(user, TimeFilterGroupLevel.LOCATION, Integer.toString(locid));
			}

			// deleteVehicleData controls the tally images, the per-location images and tallies,
			// and the imported files, and only for physical stations.
			if (deleteVehicleData) {
				/*
				 * delete vehicle data immediately if required.
				 */
				result.tallyImages.start();
				getWimnetService().getPs().getPsVehicleImages().removeTallyImages(user, spn.getClientID());
				result.tallyImages.complete(null);

				/*
				 * remove vehicledata
				 */
				for (int i=0; i<spn.size(); i++) {
					int locid = spn.getPosition(i).getId();
					// Vehicle images are removed before the VBV reset or tally deletion, the same
					// order that deleteLocation uses.
					getWimnetService().getPs().getPsVehicleImages().removeVehicleImages(user, locid);
					/*
					 * VBV locations are cleared by resetting the database,
					 * other locations by deleting their tallies
					 */
					if (spn.isVBV()) {
						try {
							// A failed reset is ignored so that the remaining locations are still
							// cleared.
							getWimnetService().getDBSetup().resetVBV(locid, false, false);
						}
						catch (Exception ex) {
							// ignore reset failure
						}
					} else {
						getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByLocId(user, locid);
					}
				}
				
				/*
				 * delete imported files
				 */
				result.importFiles.start();
				getWimnetService().getPs().getPsFileControl().deleteFilesBySite(user, spn.getId());
				result.importFiles.complete(null);
				
			}

		}
		
		/*
		 * delete any content in this folder
		 */
		try {
			// File content is removed only when the site-files capability is on; otherwise the
			// element stays unstarted. If the capability lookup itself throws, the error is
			// recorded with no runtime.
			if (getWimnetService().getPs().getPsSite().getCapabilities().functionSiteFilesEnabled) {
				result.fileContent.start();
				getWimnetService().getPs().getPsSite().getFiles().removeAllContentFromSite(user, siteid);
				result.fileContent.complete(null);
			}
		}
		catch (Exception ex) {
			result.fileContent.complete(ex);
		}

		/*
		 * remove from any station groups
		 */
		result.groups.start();
		// Group membership and dependent data are removed before the station record, which is
		// deleted last.
		getWimnetService().getPs().getPsSitegroup().removeStationFromGroups(user, siteid);
		result.groups.complete(null);

		/*
		 * delete from site
		 */
		result.stationRecord.start();
		getWimnetService().getPs().getPsSite().deleteStation(user, spn);
		result.stationRecord.complete(null);

		/*
		 * write to log file
		 */
		if (addToLogFile) {
			// The log entry has the form "siteid|clientID", for example "42|ABC".
			log(user, "deletestation", Integer.toString(siteid) + "|" + spn.getClientID());
		}
		
		// only raise error at very end
		if (result.featurePack.error!=null) {
			// The station has already been deleted, so callers get this exception even though the
			// deletion is complete.
			throw new Exception("Station was removed but error in Feature Pack", result.featurePack.error);
		}
	}
	
	/**
	 * delete location
	 * @param locid
	 * @param isVBV
	 * @param user
	 * @throws Exception
	 */
	public void deleteLocation(int locid, boolean isVBV, User user) throws Exception {
		/*
		 * delete location timefilters
		 */
		getWimnetService().getPs().getPsTimeFilters().deleteByObjectId(user, TimeFilterGroupLevel.LOCATION, Integer.toString(locid));

		/*
		 * call remove VehicleImages before reset DB below
		 */
		getWimnetService().getPs().getPsVehicleImages().removeVehicleImages(user, locid);

		/*
		 * VBV locations are cleared by resetting the database,
		 * other locations by deleting their tallies
		 */
		if (isVBV) {
			try {
				getWimnetService().getDBSetup().resetVBV(locid, false, false);
			}
			catch (Exception ex) {
				// ignore reset failure
			}
		} else {
			getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByLocId(user, locid);
		}

		/*
		 * delete location publications
		 */
		_PublicationDeleteAnnualStatistics deleteLocPubs = new _PublicationDeleteAnnualStatistics();
		// Location publications are cleared through another action's per-location routine before
		// the location record is deleted.
		deleteLocPubs.doProcessOneLocation(user, locid);

		/*
		 * delete location record
		 */
		getWimnetService().getPs().getPsSite().deleteLocation(user, locid, isVBV);
	}
}
