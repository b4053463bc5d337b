/*
 * Builds a station (SIT) file for the scheduled surveys assigned to a user, given by "gcid", or to
 * a vehicle, given by "vehid". getParams turns the request into MESC_SequenceDownload_Params, and
 * getInfo names the file after the id and the starting date, or the current time when none is
 * given. getFile looks up the user for a gcid and queries the assigned scheduled surveys. It can
 * narrow them to one day, then loads their stations, copies station data into the surveys and
 * writes the file with SiteFileWriterTSInterface. UserOrVehicle decides which kind of id a request
 * or string carries.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.caldelin.wim.metrocount.SiteFileWriterTSInterface;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Downloads the station file for the scheduled surveys assigned to a user (gcid) or a vehicle (vehid).
 */
public class MESC_StationsDownload extends DownloadableItem {
	
	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		// need to rename the file based on the options set up.
		final MESC_SequenceDownload_Params params = getParams(super.getRequest());
		final String fileName = params.getFilename();
		// Spaces become underscores; for example, id "veh 7" gives "veh_7_" followed by the
		// yyyyMMdd_HHmmss timestamp.
		final DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_TXT, fileName.replace(' ', '_'), "SIT", true, false, true);
		// No logged-in user is required; the id in the request selects the surveys.
		result.setRequiresUser(false);
		return result;		
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
		final MESC_SequenceDownload_Params seqparams = getParams(super.getRequest());	
		User user = null;
		// A gcid must parse as a long, and an unknown gcid yields a null file.
		if ( seqparams.u == UserOrVehicle.gcid ) {
			user = super.getService().getSecurityBroker().getUserFromGCID(Long.parseLong(seqparams.gcID));
			if ( user == null ) {
				return null;
			}
		}
		
		
		// gets the scheduled surveys assigned to this id.
		Object[] params = {user != null ? user.getName() : seqparams.gcID, SurveyFieldStatus.SCHEDULED.getId()};
		TrafficSurveyList surveys = new TrafficSurveyList();
		// The first query value is the user's name for a gcid; for a vehicle it is the raw "vehid"
		// value, which getParams stored in gcID.
		super.getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_MESC_ASSIGNED, params, surveys);
		
		// startingDate stays 0 when "starting" is absent or not 8 characters long, and then no day
		// filter applies.
		if ( seqparams.startingDate > 0 ) {
			TrafficSurveyList surveys2 = new TrafficSurveyList();
			final SimpleDateFormat day = RawFmtUtils.simpleDateFormat("yyyyMMdd");
			final String startingDay = day.format(seqparams.startingDate);
			for( TrafficSurvey ts: surveys ) {
				// Matches surveys by comparing calendar days as yyyyMMdd strings, so a survey at
				// any time on the starting day is kept.
				if ( day.format(ts.getScheduledStartTime()).equals(startingDay) ) {
					surveys2.add(ts);
				}
			}
			
			surveys = surveys2;
		}

		
		StationList stations = getAndApplyStationRecords(super.getService().getPs().getPsSite(), surveys);
		File result = super.createTempFile(downloadInfo);
		SiteFileWriterTSInterface writer = new SiteFileWriterTSInterface();
		writer.write(result, stations, null, user);	
		return result;
	}
	
	/**
	 * Loads the stations for every survey's station id. For each survey whose station is found, it
	 * stamps the survey id onto the station and copies the counter count, default speed limit and
	 * coordinates into the survey. Surveys with no matching station are left unchanged, and both
	 * lists are changed in place.
	 */
	protected static StationList getAndApplyStationRecords(PsSite psStation, TrafficSurveyList surveys) throws Exception {
		StationList result = new StationList();
		psStation.getStations(PsSiteSearchKey.BY_STATIONIDLIST, surveys.toStationIdArray(), true, true, -1, result);
		for( TrafficSurvey survey: surveys ) {
			TrafficMonitoringStation stn = result.getSiteFromClientId(survey.getStationId());
			if ( stn != null ) {
				stn.setSurveyId(Long.toString(survey.getSurveyId()));
				survey.expectedNumberOfCounters = stn.numberOfSTCounters(survey.expectedNumberOfCounters);
				survey.stationInfo.speedKph = stn.getDefaultLimit();
				double[] ll = stn.getLatLng();
				survey.stationInfo.latLongHeight.setLatLng(ll[0], ll[1]);
			}
		}	
		return result;
	}
	
	protected static MESC_SequenceDownload_Params getParams(BIASServletRequestWrapper req) throws Exception {
		final MESC_SequenceDownload_Params result = new MESC_SequenceDownload_Params();
		result.f = req.getParameter("f");
		result.u = UserOrVehicle.get(req);
		if ( result.u == null )
			throw new Exception("Not found: gcid, vehid");
		// getID reads the parameter named after the constant, "gcid" or "vehid", so gcID can hold
		// either kind of id.
		result.gcID = result.u.getID(req);
		result.setStartingDate(req.getParameter("starting"));
		return result;
	}

	static class MESC_SequenceDownload_Params{
		String gcID;
		String f;
		long startingDate;
		UserOrVehicle u;
		
		/**
		 * Only f equal to "gcf", ignoring case, counts; a null f does not.
		 */
		public boolean isGCF(){
			if ( f != null )
				return f.equalsIgnoreCase("gcf");
			return false;
		}
		
		/**
		 * A value that is not exactly 8 characters leaves startingDate at 0, while 8 characters
		 * that fail to parse throw a ParseException out of getParams.
		 */
		private void setStartingDate(String yyyyMMdd) throws ParseException{
			if ( yyyyMMdd == null || yyyyMMdd.length() != 8 )
				return;
			startingDate = RawFmtUtils.simpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
		}
		
		public MimeInfo getMime(){
			if ( isGCF() )
				return MimeInfo.MIME_ZIP;
			else
				return MimeInfo.MIME_TXT;
		}

		public String getFilename(){
			// Falls back to the current time when no starting date was given.
			long time = startingDate == 0L ? TimeUtils.now(true) : startingDate;
			return gcID + "_" + RawFmtUtils.simpleDateFormat("yyyyMMdd_HHmmss").format(time);
		}
	}
	
	public static enum UserOrVehicle{
		gcid{				
				@Override
				protected void selectSurveys(BIASServletRequestWrapper req, PsSurveySchedule ps, User user, TrafficSurveyList surveys) throws Exception{
					final String startingDate_yyyyMMdd = req.getParameter("starting");
					// With an 8-character "starting" value the sequenced-by-day query is used;
					// otherwise the assigned-and-scheduled query is used.
					if ( startingDate_yyyyMMdd != null && startingDate_yyyyMMdd.length() == 8 ) {
						// user must be non-null here, which is why gcid reports needsUser as true.
						Object[] params = {user.getName(), startingDate_yyyyMMdd};
						ps.getSurveys(PsSurveySearchKey.BY_MESC_SEQUENCED_USER, params, surveys);
					}
					else {
						Object[] params = {user.getName(), SurveyFieldStatus.SCHEDULED.getId()};
						ps.getSurveys(PsSurveySearchKey.BY_MESC_ASSIGNED, params, surveys);
					}
				}

				@Override
				public boolean needsUser() {
					return true;
				}
			
			},
		vehid{
				@Override
				protected void selectSurveys(BIASServletRequestWrapper req, PsSurveySchedule ps, User user, TrafficSurveyList surveys) throws Exception{
					final String startingDate_yyyyMMdd = req.getParameter("starting");
					final String vehid = req.getParameter("vehid");
					if ( startingDate_yyyyMMdd != null && startingDate_yyyyMMdd.length() == 8 ) {
						Object[] params = {vehid, startingDate_yyyyMMdd};
						ps.getSurveys(PsSurveySearchKey.BY_MESC_SEQUENCED_VEHICLE, params, surveys);
					}
					else {
						Object[] params = {vehid, SurveyFieldStatus.SCHEDULED.getId()};
						ps.getSurveys(PsSurveySearchKey.BY_MESC_ASSIGNED, params, surveys);
					}					
				}
		};
		
		public boolean needsUser(){
			return false;
		}
		
		public final String getID(BIASServletRequestWrapper req){
			return req.getParameter(this.name());
		}
		
		protected abstract void selectSurveys(BIASServletRequestWrapper req, PsSurveySchedule ps, User user, TrafficSurveyList surveys) throws Exception;
			
		public static final UserOrVehicle get(BIASServletRequestWrapper req){
			// gcid wins when both parameters are present, and it must be positive. For example,
			// gcid=0 with vehid=A selects vehid.
			long u = req.getParameter("gcid", 0L);
			if ( u > 0 ) {
				return gcid;
			}
			String v = req.getParameter("vehid", null);
			if ( v != null) {
				return vehid; 
			}
			return null;
		}
		
		/**
		 * Determines whether the id refers to a vehicle or a user. Numeric ids above 1000000000000
		 * or between 1000 and 1009 are user ids, anything else is a vehicle id.
		 * @param ID string id that is either a userID or vehid number.
		 * @return null if ID is null
		 */
		public static final UserOrVehicle get(String ID){
			if ( ID == null )
				return null;
			
			try{
				// For example, "1005" and "2000000000000" give gcid, while "999" and the
				// unparsable "X12" give vehid.
				long id = Long.parseLong(ID);
				if ( id > 1000000000000L )
					return gcid;
				else if ( id >= 1000 && id < 1010)
					return gcid;
			}catch(Exception e){}
			return UserOrVehicle.vehid;
		}
	}
}
