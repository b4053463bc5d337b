/*
 * Dispatches a file upload to the handler for the requested source format. The source id is first
 * matched against the built-in FORMAT list, whose constants each build their own UploadableItem.
 * If that yields nothing, the service's features are asked for an upload with that id, and a
 * failure is raised if neither has one. Every file attached to the request is collected and handed
 * to the handler's receive. Afterwards the general upload log runs, unless the handler says it
 * does its own logging.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.upload.ArchiveUpload;
import com.wellalin.traffic.actions.upload.CRPFileUpload;
import com.wellalin.traffic.actions.upload.CoordinatesUpload;
import com.wellalin.traffic.actions.upload.DG2002TrafficInputs;
import com.wellalin.traffic.actions.upload.LRSUpdates;
import com.wellalin.traffic.actions.upload.PAUScriptUpload;
import com.wellalin.traffic.actions.upload.PublicationsUpload;
import com.wellalin.traffic.actions.upload.RawTrafficDataUpload;
import com.wellalin.traffic.actions.upload.SiteGroupsUpload;
import com.wellalin.traffic.actions.upload.SiteImageUpload;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.actions.upload.StationImportWizard;
import com.wellalin.traffic.actions.upload.SurveyImageUpload;
import com.wellalin.traffic.actions.upload.TemplateReportUpload;
import com.wellalin.traffic.actions.upload.TimeFiltersUpload;
import com.wellalin.traffic.actions.upload.TrafficSurveysUpload;
import com.wellalin.traffic.actions.upload.UDVCUpload;
import com.wellalin.traffic.actions.upload.UploadableItem;
import com.wellalin.traffic.actions.upload.VolumeProfilesUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

public class _UploadData extends WIMNetAction {

	// Upload sources
	public static enum FORMAT {

		/**
		 * Each constant holds the request id it matches and overrides newUploadItem to create a
		 * fresh handler for each upload.
		 */
		MEPDG("mepdg") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new DG2002TrafficInputs();
			}
		},
		RAW_TRAFFICDATA("trafficdata") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new RawTrafficDataUpload();
			}
		},
		/**
		 * This is the only constant that passes the service to its handler, and the others ignore
		 * the argument.
		 */
		SITEXML("sites") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new SitesUpload(svc);
			}
		},
		STATIONIMPORTWIZ("stationwiz") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new StationImportWizard();
			}
		},
		COORDINATES("coordinates") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new CoordinatesUpload();
			}
		},
		SITEGROUPSCSV("sitegroupscsv") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new SiteGroupsUpload();
			}
		},
		VOLUMEPROFILES("volumeprofiles") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new VolumeProfilesUpload();
			}
		},
		UDVC("udvc") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new UDVCUpload();
			}
		},
		PUBLICATIONS("publications") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new PublicationsUpload();
			}
		},
		IMAGE("image") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new SiteImageUpload();
			}
		},
		SURVEYIMAGE("surveyimage") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new SurveyImageUpload();
			}
		},
		PAU("pauscript") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new PAUScriptUpload();
			}
		},
		CULWAY_CALIBRATION("culway_calibration") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new CRPFileUpload();
			}
		},
		TIMEFILTERS("timefilters") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new TimeFiltersUpload();
			}
		},
		TRAFFICSURVEYS("trafficsurveys") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new TrafficSurveysUpload();
			}
		},
		TEMPLATEREPORT("templatereport") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new TemplateReportUpload();
			}
		},
		ARCHIVES("archives") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {	
				return new ArchiveUpload();
			}
		},
		/**
		 * This returns no handler, so "roadref" always falls through to the features lookup in
		 * doProcess.
		 */
		ROADREF("roadref") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return null;
			}
		},
		LRSUPDATES("lrsupdates") {
			@Override
			public UploadableItem newUploadItem(WimnetServiceImpl svc) {
				return new LRSUpdates();
			}
		},
		;

		/**
		 * This id is the value clients send as "source". It is also what toString returns, so
		 * TRAFFICSURVEYS prints as "trafficsurveys".
		 */
		public final String sourceID;

		private FORMAT(String id) {
			sourceID = id;
		}

		@Override
		public String toString() {
			return sourceID;
		}

		/**
		 * Scans the constants in order with a case-sensitive match and returns null when none
		 * matches. For example, "sites" gives SITEXML, but "Sites" gives null.
		 */
		public static FORMAT fromId(String sourceID) {
			for (FORMAT fmt : FORMAT.values()) {
				if (fmt.sourceID.equals(sourceID)) {
					return fmt;
				}
			}
			return null;
		}

		/**
		 * Called once per upload, and it may return null, as ROADREF does.
		 */
		abstract public UploadableItem newUploadItem(WimnetServiceImpl svc);
	}

	/**
	 * Process the upload of the given source
	 */
	@Override
	public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		// The "source" parameter is required. The work happens in the overload below, which can
		// also be called directly with a format id.
		return doProcess(request.assertString("source"), request, meter);
	}

	public String doProcess(String sourceFormat, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		meter.action("datatype", sourceFormat);
		
		UploadableItem upload = null;

		//Check if is a default item
		try {
			// An unknown id makes fromId return null, and the call on it then throws. The catch
			// turns that into upload staying null, so the features lookup can run.
			FORMAT uploadFormat = FORMAT.fromId(sourceFormat);
			upload = uploadFormat.newUploadItem(super.getWimnetService());
		} catch (Exception e) {
			// no such format.
		}

		// Check if is a features upload item
		if (upload == null) {	
			upload = super.getWimnetService().getFeatures().getUpload(sourceFormat);
		}
		
		// Reached only when neither the built-in list nor the features know the id.
		if (upload == null) ThrowWimnetException.uploadFormatUnavailable(sourceFormat);
			
		// The handler is tagged with the exact id that was requested, which may be a features id
		// and not a FORMAT constant.
		upload.setId(sourceFormat);
		
		long sizeOfFiles = 0;
		ArrayList<File> files = new ArrayList<File>();
		Enumeration<String> it = request.getFileNames();
		// Walks every file field on the request. Fields with no file behind them are skipped, so
		// the list may be empty.
		while (it.hasMoreElements()) {
			String filename = it.nextElement();
			File f = request.getFile(filename);
			if (f != null) {
				sizeOfFiles += f.length();
				files.add(f);
			}
		}

		upload.receive(files, request, meter);

		// Log the upload. If the upload does its own logging it can also disable
		// the general logging by returning true from upload.selfLogging().
		if (!upload.selfLogging()) {
			// Default logging runs only after receive has returned, so an exception thrown by the
			// handler skips it.
			upload.logDefault(request.getUser(), files);	
		}
		
		return "ok";
	}
}
