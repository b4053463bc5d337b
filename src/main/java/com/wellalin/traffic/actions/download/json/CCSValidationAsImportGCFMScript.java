/*
 * Builds a GCFM script that imports raw counts for each short-term survey in a project next to
 * daily data from continuous counting stations near it. writeJSON first builds one
 * StationValidation per survey. Each one resolves its short-term station, the start of its data
 * files and its continuous stations, found by segment attachment or, failing that, by a shared LRS
 * ID. It then writes a title and, for each validation, either import and station-renaming commands
 * or a comment saying there is no data. The GCFMScriptWriter wraps the JSON writer and is closed
 * in a finally block.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;
import com.ixnovia.io.json.SimpleJSONWriter;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CCSValidationAsImportGCFMScript extends TrafficServerJSONHandler {
	
	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Raw traffic counts from surveys to validate continuous counters",
				JSONInputParamDescription.InputQueryType.gcfm, false, true, "gcfmscript");
		result.addInputParam("projectid", "Project ID" , null);
	}
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		String projectId = request.assertString("projectid");
		TrafficSurveyProject project = service.getPs().getPsSurveySchedule().getProject(projectId);
		TrafficSurveyList surveys = new TrafficSurveyList();
		// Surveys are looked up by the survey project ID of the loaded project, not by the raw
		// request parameter.
		service.getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, project.getSurveyProjectId(), surveys);
		List<StationValidation> validationRecs = new ArrayList();
		for(TrafficSurvey survey: surveys) {
			StationValidation sv = new StationValidation(survey);
			validationRecs.add(sv);
			// shortTermStation must be set here, before getSegmentID or getLRSID is called on this
			// validation.
			sv.shortTermStation = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
			TrafficDataFileList files = service.getPs().getPsFileControl().getFilesBySurveyId(sv.getSurveyID());
			// The first element of the file date range becomes fromDate; hasData later treats a
			// value of 0 or less as no data.
			sv.fromDate = files.getDateRange()[0];
			//Find the LRS Section that is attached to the station
			String segmentID = sv.getSegmentID();
			// Only continuous stations attached to the short-term station's segment are kept; with
			// no segment the list stays empty and the LRS fallback below runs.
			if (segmentID != null) {
				List<String> stationIDs = service.getPs().getSectionPubComputer().getPsAttachments().getStationsAttachedToSegment(sv.getSegmentID());
				for(String ccsID: stationIDs) {
					TrafficMonitoringStation ccs = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, ccsID, false);
					if (ccs.isContinuousMonitoring()) sv.ccsstations.add(ccs);
				}
			}
			// The LRS search runs only when the segment search found no continuous station, so
			// segment matches take priority.
			if (sv.ccsstations.size()==0) {
				//Try finding CCCs at the same LRS LOcation Type (more experimental
				String lrsID = sv.getLRSID();
				if (lrsID!=null) {
					StationList s = new StationList();
					service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_LRSID, lrsID, true, true, -1, s );
					for(TrafficMonitoringStation ccs: s) {
						if (ccs.isContinuousMonitoring()) sv.ccsstations.add(ccs);
					}
				}
			}
		}
		String serviceID = service.getConfiguration().getGCServiceID();
		GCFMScriptWriter writer = new GCFMScriptWriter(json);
		try {
			// The author comes from the request through the shared helper in
			// SurveysInYearAsImportGCFMScript.
			String author = SurveysInYearAsImportGCFMScript.getAuthor(request);
			writer.printTitleAndComment(project.getDescription(), "CCS validation using " + validationRecs.size() + " stations",
				new GCFMTrafficServerVersionSupplier(), author);
			for(StationValidation sv: validationRecs) {
				writeValidation(serviceID, sv, writer);
			}
		} finally {
			writer.close();
		}
	}
	
	/**
	 * With data, emits one import command whose URI list holds the survey first, then one daily
	 * URI per continuous station, all starting at the survey's first full day. Each continuous
	 * station ID is then renamed to the short-term ID. Without data, only a comment is written.
	 */
	private void writeValidation(String serviceID, StationValidation sv, GCFMScriptWriter writer) {
		if (sv.hasData()) {
			List<String> gcfuris = new ArrayList<>();
			String gcuri1 = GCFUriBuilderForTrafficServer.toSurveyURI(serviceID, sv.getSurveyID(), true);
			gcfuris.add(gcuri1);
			int[] ymd = sv.getFirstFullDay_YYYYMMDD();
			for(TrafficMonitoringStation ccs: sv.ccsstations) {
				String gcuri2 = GCFUriBuilderForTrafficServer.toStationDailyURI(serviceID, ccs.getClientID(),
						ymd[0], ymd[1], ymd[2], sv.getSurveyDurationDays());
				gcfuris.add(gcuri2);
			}
			writer.printImportGCFs(gcfuris, "Short term station " + sv.getStationID_ShortTerm() + " has segment " + sv.getSegmentID());
			for(TrafficMonitoringStation ccs: sv.ccsstations) {
				writer.printChangeStationID(ccs.getClientID(), sv.getStationID_ShortTerm(), "Change continuous station ID to match short term");
			}
		} else {
			writer.printCommentCommand(sv.getStationID_ShortTerm() + " has segment " + sv.getSegmentID() + " and has no data!");
		}
	}
	
	class StationValidation {
		public long fromDate ;
		private final TrafficSurvey survey;
		/**
		 * Assigned by writeJSON right after construction; the segment and LRS getters read it.
		 */
		private TrafficMonitoringStation shortTermStation;
		private StationValidation(TrafficSurvey sv) {
			this.survey = sv;
		}

		public String getSegmentID() {
			return shortTermStation.getLRS_ClientSegmentID();
		}
	
		public String getLRSID() {
			return shortTermStation.getLRSId();
		}
		
		/**
		 * Rounds fromDate up to the next whole day: a start at 14:00 on day 3 gives day 4, while
		 * any time in hour 0 keeps day 3. Calendar.add rolls month and year over, and MONTH is
		 * zero-based, hence the +1.
		 */
		public int[] getFirstFullDay_YYYYMMDD() {
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(fromDate);
			if (gc.get(Calendar.HOUR_OF_DAY) > 0 ) gc.add(Calendar.DAY_OF_MONTH, 1);
			int[] result = new int[3];
			result[0]=gc.get(Calendar.YEAR);
			result[1]=gc.get(Calendar.MONTH)+1;
			result[2]=gc.get(Calendar.DAY_OF_MONTH);
			return result;
		}
		
		public boolean hasData() {
			return fromDate > 0;
		}
	
		public String getStationID_ShortTerm() {
			return survey.getStationId();
		}
		
		public int getSurveyID() {
			return survey.getSurveyId();
		}
		
		/**
		 * This fixed value sets the length of every continuous station's daily window in
		 * writeValidation.
		 */
		public int getSurveyDurationDays() {
			return 7; //TODo: get surveyduration from file
		}

		/**
		 * Continuous stations to compare against; filled by writeJSON and read by writeValidation.
		 */
		private final StationList ccsstations = new StationList();
	}
}
