/*
 * Stores, finds and updates traffic survey schedule rows in the surveyschedule table over pooled
 * JDBC connections, and wraps site groups as survey projects. init fills the sql array and the
 * optional spatial type ST once, so it must run before any other call. Each data method borrows a
 * home connection, prepares one numbered query from getQuery, binds parameters by position and
 * releases everything in a finally block. Rows become TrafficSurvey objects through
 * updateFromResult, which reads fixed column positions and unpacks the pipe-delimited text kept in
 * the surveydeviceid column with MangledExtraSurveyFields; writes pack that text again with the
 * same helper. getSurveys(key, param, result) dispatches on the search key to private finders,
 * several of which narrow the SQL rows again in Java through a TrafficSurveyFilter.
 */
package com.wellalin.traffic.ps;

import bias.security.Group;
import bias.security.User;

import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationGroupFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldAlarm;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyFieldInfo;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.RawFmtUtils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class StandardPsSurveySchedule
	extends PsBase
	implements PsSurveySchedule
{
	/**
	 * Query strings indexed by number; getQuery reads them by the same index, and init fills only
	 * the slots the methods below use.
	 */
	private String[] sql = new String[37];

	/**
	 * Filled from TrafficSurveyType.values() in init; getSurveyTypes hands out this array itself
	 * and getSurveyType searches it.
	 */
	private TrafficSurveyType[] surveyTypes;
	/**
	 * Non-null only when the schedule table version is above 13; then every column list, insert
	 * and update gains the lng/lat columns and later parameter positions shift by two.
	 */
	private SpatialType ST = null;

	/**
	 * A single instance is shared by every read and write, so the packed field layout is the same
	 * for all of them.
	 */
	private final MangledExtraSurveyFields mangler = new MangledExtraSurveyFields();
	
	@Override
	public void init(WimnetServiceImpl svc)
		throws Exception
	{
        // service must be set before the configuration is read for the spatial type below.
        service = svc;

		// create the possible types of surveys:
		surveyTypes = TrafficSurveyType.values();
		
		// precreate the common query strings:
		if(svc.getCompatibility().getSurveyScheduleTableVersion() > 13)
			ST = service.getConfiguration().getSpatialType();

		// Used by deleteSurveyType; the start-time range is half open, including the first bound
		// and excluding the second.
		sql[3] = "DELETE FROM surveyschedule WHERE starttime >= ? AND starttime < ? AND surveytype = ?";
		sql[4] = "DELETE FROM surveyschedule WHERE surveyid = ?";
		sql[5] = "DELETE FROM surveyschedule WHERE stationid = ?";
		// Parameter order matches the private updateSurvey: ten values, then lng/lat when ST is
		// set, with surveyid always last.
		sql[8] = "UPDATE surveyschedule SET stationid = ?, surveytype = ?, projectid = ?, starttime = ?, countdays = ?, surveystatus = ?, previousid = ?, surveydeviceid = ?, surveynotes = ?, surveyor = ?" +(ST != null ? ", " + ST.getUpdateLngLat() : "")+ " WHERE surveyid = ?";
		// The 13 placeholders match the non-spatial column list; with a spatial type its lng/lat
		// value follows, and setParams fills its two parameters.
		sql[9] = "INSERT INTO surveyschedule (" +getStandardProps(false)+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +(ST != null ? ", " + ST.getInsertLngLat() : "")+ ")";
		// Used by getSurvey(int) and by the loop in getSurveys(Iterable), one survey id per
		// execution.
		sql[10] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE surveyid = ?";
		sql[11] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE stationid = ? ORDER BY starttime";
		// {0} is replaced as plain text with a WHERE clause from the search parameters, not with a
		// MessageFormat argument.
		sql[12] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE {0} ORDER BY stationid, starttime";
		sql[13] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE previousid = ?";
		// Joins through the site group membership so the WHERE clause can test group fields; it
		// uses the s.-prefixed column list so the first thirteen columns keep the positions
		// updateFromResult reads.
		sql[14] = "SELECT " +getStandardProps(true)+ " FROM surveyschedule s, sites_sitegroups sg, sites si WHERE s.stationid = si.site_ownerid AND si.site_id = sg.site_id AND {0} ORDER BY s.stationid, s.starttime";
		sql[15] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE stationid = ? AND starttime >= ? AND starttime < ? AND surveytype = ?";
		// Used for all survey types of a year; sql[19] below adds the type test.
		sql[16] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE starttime >= ? AND starttime < ? ORDER BY stationid, starttime";
		// Counts used by countSurveys, with and without a survey type.
		sql[17] = "SELECT COUNT (surveyid) FROM surveyschedule WHERE starttime >= ? AND starttime < ? AND surveytype = ?";
		sql[18] = "SELECT COUNT (surveyid) FROM surveyschedule WHERE starttime >= ? AND starttime < ?";
		sql[19] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE starttime >= ? AND starttime < ? AND surveytype = ?";
		sql[20] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE stationid = ? AND projectid = ?";
		// Shared by getSurveysInProject and getSurveysFromProjectClientId.
		sql[21] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE projectid = ? ORDER BY surveytype, stationid";
		sql[22] = "UPDATE surveyschedule SET surveystatus = ? WHERE surveyid = ?";
		// The LIKE pattern comes from getMangledParam and matches text anywhere in the packed
		// field, so callers filter the rows again in Java.
		sql[23] = "SELECT " +getStandardProps(false)+" FROM surveyschedule WHERE surveydeviceid LIKE ? ORDER BY surveytype, stationid";
		sql[24] = "SELECT COUNT(surveyid) FROM surveyschedule WHERE projectid = ?";
		// Moves every survey row of one station to another station id.
		sql[25] = "UPDATE surveyschedule SET stationid = ? WHERE stationid = ?";
		// Used by updateSurveyFromField; field_sheet receives a Properties object through
		// conn.setBlob.
		sql[26] = "UPDATE surveyschedule SET countdata = ?, speedkph = ?, surveydeviceid = ?, surveystart = ?, surveyend = ?, surveyor = ?, field_sheet = ?"+(ST != null ? ", " + ST.getUpdateLngLat() : "")+" WHERE surveyid = ?";
		sql[27] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE starttime >= ? AND starttime < ? AND surveyor = ? AND surveytype = ? ORDER BY stationid, starttime";
		// Used by placeCounter to write the packed text, the placement time and the installing
		// field tech.
		sql[28] = "UPDATE surveyschedule SET surveydeviceid = ?, surveystart = ?, surveyor = ? WHERE surveyid = ?";
		// Used by retrieveCounter to write the packed text and the pickup time.
		sql[29] = "UPDATE surveyschedule SET surveydeviceid = ?, surveyend = ? WHERE surveyid = ?";
		// Matches a survey when its actual start or its actual end falls inside the window, so a
		// window holding only one of the two events still finds it.
		sql[30] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE (((surveystart >= ?) AND (surveystart < ?)) OR ((surveyend >= ?) AND (surveyend < ?)))";
		sql[31] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE projectid = ? AND surveydeviceid LIKE ? ORDER BY surveytype, stationid";
		sql[32] = "SELECT " +getStandardProps(false)+" FROM surveyschedule WHERE (surveystart >= ?) AND (surveystart < ?) AND surveydeviceid LIKE ?";
		// Rewrites only the packed text, leaving the spatial lng/lat columns unchanged.
		sql[33] = "UPDATE surveyschedule SET surveydeviceid = ? WHERE surveyid = ?";
		sql[34] = "SELECT " +getStandardProps(false)+ " FROM surveyschedule WHERE stationid = ? AND starttime >= ? AND starttime < ? ORDER BY starttime";
		// Subquery giving the station owner ids of every site in the named site group.
		String sss = "SELECT site_ownerid FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ?";
		// Lists each project id once for stations in that group with scheduled starts on or after
		// the bound date.
		sql[35] = "SELECT DISTINCT projectid FROM surveyschedule WHERE stationid IN ("+ sss +") AND starttime >= ?";
	}
	/**
	 * Builds the column list whose order updateFromResult depends on: columns 1 to 13 are fixed
	 * and, with ST set, lng/lat follow as 14 and 15. tableOffset adds the s. prefix for the join
	 * in sql[14], which with ST also appends extra site columns after lng/lat.
	 */
	private String getStandardProps(boolean tableOffset)
	{
		String result = null;
		if(tableOffset)
		{
			result = "s.surveyid, s.stationid, s.surveytype, s.projectid, s.starttime, s.countdays, s.surveystatus, s.previousid, s.surveydeviceid, s.surveystart, s.surveyend, s.surveynotes, s.surveyor";
			if(ST != null)
				result += ", "+ST.getLngLatField_WithAlias('s')+", s.site_id, s.primaryregion, s.countdata2, s.surveystart_weather, s.surveystart_traffic, s.surveystart_fieldtech";
		}
		else
		{
			result = "surveyid, stationid, surveytype, projectid, starttime, countdays, surveystatus, previousid, surveydeviceid, surveystart, surveyend, surveynotes, surveyor";
			if(ST != null) result += ", " +ST.getLngLatField();
		}
		return result;
	}
	/**
	 * Returns the stored string as is, or null for a slot init leaves empty.
	 */
	private String getQuery(int  sqlIndex) { return sql[sqlIndex]; }


	/**
	 * The type of param depends on the key; for example BY_STATIONIDS_YEAR wants
	 * Object[]{Collection<String>, Integer}, BY_DEVICEID_TIMEPLACED wants Object[]{String, Long,
	 * Integer}, and BY_PROJECTID_DEVICEID wants String[]{projectId, deviceId}. A mismatch fails
	 * with ClassCastException. Found surveys are appended to result.
	 */
	@Override
	public void getSurveys(PsSurveySearchKey key, Object param, TrafficSurveyList result)
		throws Exception
	{
		switch(key)
		{
			case BY_STATIONID :
				getHistory((String)param, result);
				break;

			case BY_STATIONIDS_YEAR : {
				Object[] params2 = (Object[])param;
				getSurveysByStationIDsAndYear( (Collection<String>)params2[0], (Integer)params2[1], result); }
				break;

			case BY_STATIONIDS_RECENT :
				getSurveysByStationIDsRecent( (Iterable)param, result);
				break;

			// A null project id makes the finder use the device-only query sql[23].
			case BY_DEVICEID :
				getSurveysFromProjectDeviceId(null, (String)param, result);
				break;

			case BY_DEVICEID_TIMEPLACED : {
				Object[] params3 = (Object[])param;
				getSurveysFromDeviceIdTimePlaced((String)params3[0], (Long)params3[1], (Integer)params3[2], result); }
				break;

			case BY_PROJECTID_DEVICEID : {
				String[]  params2 = (String[])param;
				getSurveysFromProjectDeviceId(params2[0], params2[1], result); }
				break;
			case BY_PROJECTID_CLIENTID : {
				String[]  params = (String[])param;
				getSurveysFromProjectClientId(params[0], params[1], result); }
				break;
			case BY_PROJECTID :
				getSurveysInProject((String)param, result);
				break;
			case BY_PROJECTID2_CLIENTID: {
				String[]  params = (String[])param;
				getSurveysFromSecondProjectClientId(params[0], params[1], result); }
				break;
			case BY_SURVEYIDS :
				getSurveys((Iterable)param, result);
				break;

			// Streams the year's surveys of all types through a VehicleFilter that adds each one
			// to result.
			case BY_YEAR : {
				SurveysInsideVehicleFilter filter = new SurveysInsideVehicleFilter(result);
				getSurveys(((Integer)param).intValue(), null, filter);}
				break;

			case BY_YEARMONTH_ETC : {
				StandardPsSurveyScheduleByBasicallyAnythingParams params6 = StandardPsSurveyScheduleByBasicallyAnythingParams.byAnything((Object[])param);
				getScheduledSurveysByBasicallyAnything(params6, result); }
				break;

			case BY_FIELDTECH : {
				Object[] params = (Object[])param;
				StandardPsSurveyScheduleByBasicallyAnythingParams p = StandardPsSurveyScheduleByBasicallyAnythingParams.byFieldTech_Vehicle((Integer)params[0], (String)params[1]);
				getScheduledSurveysByBasicallyAnything(p, result); }
				break;

			case BY_LASTCHANGE :{
				Object[] params = (Object[])param;
				getScheduledSurveysByLastPlaceOrRetrieve((Integer)params[0], (Integer)params[1], result); }
				break;

			case BY_ACTIVECOORDINATE : {
				double[] lat_long_radiuskm = (double[]) param; }
				break;

			case BY_INVOICEID :
				getSurveysFromInvoiceID((String)param, result);
				break;

			case BY_MESC_AVAILABLE :
				BY_MESC_AVAILABLE(result);
				break;

			case BY_MESC_ASSIGNED : {
				Object[] params = (Object[])param;
				String fieldTech = params[0].toString();
				SurveyFieldStatus status = SurveyFieldStatus.decodeKey(params[1].toString());
				getScheduledSurveysByBasicallyAnything(StandardPsSurveyScheduleByBasicallyAnythingParams.byFieldTech_VehicleAndStatus(fieldTech, status), result); }
				break;

			case BY_MESC_TIME_TO_GET :
				get_BY_MESC_TIME_TO_GET(result);
				break;

			// Open surveys are those scheduled within the last year with the office status waiting
			// and the in-field status scheduled.
			case BY_MESC_ALLOPEN : {
				StandardPsSurveyScheduleByBasicallyAnythingParams allOpen = new StandardPsSurveyScheduleByBasicallyAnythingParams();
				allOpen.startTime_Begin = TimeUtils.now(true) - TimeUtils.MSEC_IN_YEAR;
				allOpen.officeStatus.setWaiting();
				allOpen.infieldStatus.setScheduled();
				getScheduledSurveysByBasicallyAnything(allOpen, result); }
				break;

			// Runs three separate searches and appends them in order: due for retrieval,
			// unassigned scheduled, and assigned scheduled.
			case BY_MESC_ALLACTIVE : {
				TrafficSurveyList result1 = new TrafficSurveyList();
				get_BY_MESC_TIME_TO_GET(result1);

				TrafficSurveyList result2 = new TrafficSurveyList();
				BY_MESC_AVAILABLE(result2);

				TrafficSurveyList result3 = new TrafficSurveyList();
				// Scheduled surveys that have a field tech or vehicle, the counterpart of
				// BY_MESC_AVAILABLE.
				getScheduledSurveysByBasicallyAnything(StandardPsSurveyScheduleByBasicallyAnythingParams.byAnyFieldTech_VehicleAndStatus(SurveyFieldStatus.SCHEDULED), result3);

				result.addAll(result1);
				result.addAll(result2);
				result.addAll(result3); }
				break;

			// params[1] is a yyyyMMdd day; the window runs from that day's start to the start of
			// the next day, and only surveys with a sequence id are kept.
			case BY_MESC_SEQUENCED_USER : {
				Object[] params = (Object[])param;
				String fieldTech = params[0].toString();
				String yyyyMMdd = params[1].toString();
				StandardPsSurveyScheduleByBasicallyAnythingParams p = new StandardPsSurveyScheduleByBasicallyAnythingParams();
				p.fieldTech_And_Vehicle.mustBeEqualTo(fieldTech);
				p.startTime_Begin = RawFmtUtils.simpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
				GregorianCalendar gcEnd = RawFmtUtils.newGregorianCalendar(p.startTime_Begin);
				// Adding one calendar day, not a fixed count of milliseconds, keeps the end on the
				// next day's start even when the day has 23 or 25 hours.
				gcEnd.add(Calendar.DATE, 1);
				p.startTime_End = gcEnd.getTimeInMillis();
				p.sequenceID.mustBeSet();
				getScheduledSurveysByBasicallyAnything(p, result); }
				break;

			// Same day window as BY_MESC_SEQUENCED_USER, but the vehicle id is tested against the
			// same combined field-tech-and-vehicle field.
			case BY_MESC_SEQUENCED_VEHICLE : {
				Object[] params = (Object[])param;
				String vehicleID = params[0].toString();
				String yyyyMMdd = params[1].toString();
				StandardPsSurveyScheduleByBasicallyAnythingParams p = new StandardPsSurveyScheduleByBasicallyAnythingParams();
				p.fieldTech_And_Vehicle.mustBeEqualTo(vehicleID);
				p.startTime_Begin = RawFmtUtils.simpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
				GregorianCalendar gcEnd = RawFmtUtils.newGregorianCalendar(p.startTime_Begin);
				gcEnd.add(Calendar.DATE, 1);
				p.startTime_End = gcEnd.getTimeInMillis();
				p.sequenceID.mustBeSet();
				getScheduledSurveysByBasicallyAnything(p, result); }
				break;
		}
	}
	/**
	 * Surveys scheduled within the last year whose in-field status marks them as time to retrieve;
	 * that status is checked in Java after the query.
	 */
	private void get_BY_MESC_TIME_TO_GET(TrafficSurveyList result)
		throws Exception
	{
		StandardPsSurveyScheduleByBasicallyAnythingParams dueNow = new StandardPsSurveyScheduleByBasicallyAnythingParams();
		dueNow.startTime_Begin = TimeUtils.now(true) - TimeUtils.MSEC_IN_YEAR;
		dueNow.infieldStatus.setTimeToRetreive(false);
		getScheduledSurveysByBasicallyAnything(dueNow, result);
	}
	/**
	 * Scheduled surveys with no field tech or vehicle set, so they are free to be assigned.
	 */
	private void BY_MESC_AVAILABLE(TrafficSurveyList result)
		throws Exception
	{
		StandardPsSurveyScheduleByBasicallyAnythingParams params = new StandardPsSurveyScheduleByBasicallyAnythingParams();
		params.fieldTech_And_Vehicle.mustBeNull();
		params.infieldStatus.setScheduled();
		getScheduledSurveysByBasicallyAnything(params, result);
	}
	
	/**
	 * Adapts getSurveys(int, String, VehicleFilter) to list output: each object handed to
	 * doFilterOther is cast to TrafficSurvey and added to surveys, and false is returned.
	 */
	static class SurveysInsideVehicleFilter
		extends VehicleFilter
	{
		private final TrafficSurveyList surveys;
		private SurveysInsideVehicleFilter(TrafficSurveyList svs) { surveys = svs; }

		@Override
		public boolean doFilterOther(Object obj)
			throws Exception
		{
			surveys.add((TrafficSurvey)obj);
			return false;
		}
	}
	
	/**
	 * All surveys of one station in start-time order, each added to result without filtering.
	 */
	private void getHistory(String stationId, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(11));
			ps.setString(1, stationId);
			rs = ps.executeQuery();
			
			updateFromResult(rs, null, result);
		}
		finally { release(conn, ps, rs);}
	}

	/**
	 * Takes a new id from the gen_surv_id generator, then inserts the survey under that id and
	 * returns it; any id already in survey is not used.
	 */
	@Override
	public int newSurvey(User user, TrafficSurvey survey)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(user);
		int result = generateInt_KLUDGE(conn, "gen_surv_id", 1); 
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(9));
			setParams(survey, result, ps);
			ps.executeUpdate();
		}
		finally { release(conn, ps, null);}
		
		return result;
	}
	protected int newSurveyId(PooledConnection conn)
		throws Exception
	{
		return generateInt_KLUDGE(conn, "gen_surv_id", 1);
	}

	/**
	 * Binds the insert in sql[9]: position 9 receives the packed text, 10 and 11 the actual start
	 * and end, 12 and 13 notes and tech with nulls turned into empty text, and with ST longitude
	 * then latitude as 14 and 15. updateFromResult reads those two back in the reverse order.
	 */
	protected final void setParams(TrafficSurvey survey, int surveyId, PreparedStatement ps)
		throws Exception
	{
		ps.setInt(1, surveyId);
		ps.setString(2,survey.getStationId());
		ps.setString(3, survey.getTypeOfSurvey());
			ps.setString(4, noNull(survey.getProjectId()));
		ps.setDate(5, new java.sql.Date(survey.getScheduledStartTime()));
		ps.setInt(6, survey.getDurationHours());
		ps.setInt(7, survey.getOfficeStatus().getStatusId());
		ps.setInt(8, survey.getPreviousSurveyId());
		
		ps.setString(9, mangler.toString(survey));
			ps.setDate(10, new java.sql.Date(survey.field.getActualStart()));
			ps.setDate(11, new java.sql.Date(survey.field.getActualEnd()));
			ps.setString(12, noNull(survey.getOfficeNotes()));
			ps.setString(13, noNull(survey.field.tech_install));
		if(ST != null)
		{
			ps.setDouble(14, survey.field.latLongHeight.longitude);
			ps.setDouble(15, survey.field.latLongHeight.latitude);
		}
	}
	
	/**
	 * The start bounds stay bound for the whole loop and only the station id is rebound each time;
	 * year Y covers Jan 1 of Y up to but not including Jan 1 of Y+1, since Calendar months start
	 * at 0.
	 */
	private void getSurveysByStationIDsAndYear(Iterable<String> stationIDs, Integer year, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(34));
			ps.setDate(2, new Date(TimeUtils.newCalendar(year.intValue(), 0, 1).getTimeInMillis()));
			ps.setDate(3, new Date(TimeUtils.newCalendar(year.intValue()+1, 0, 1).getTimeInMillis()));
			for(String stationID : stationIDs){
				ps.setString(1, stationID);
				try {
	    			// Each result set is closed inside the loop before the statement runs again
	    			// for the next station.
	    			rs = ps.executeQuery();
	    			updateFromResult(rs, null, result);
	    		}
	    		finally { rs.close(); }
			}
		}
		finally { release(conn, ps, rs);}
	}

	/*************************************************************************************************
	Retrieve the most recent survey for each stationID in list.
	@param stationIDs List of stationIDs (clientIDs) for which latest survey is required.
	@param result List the surveys found are added to.
	@exception Exception
	*************************************************************************************************/
	private void getSurveysByStationIDsRecent(Iterable stationIDs, TrafficSurveyList result)
		throws Exception
	{
		// The top-one SQL syntax depends on the database type of the connection, so the query is
		// built here rather than in init.
		PooledConnection conn = super.getHomeConnection(null);
		RDBMS_Idiosyncrasy.SelectTopSQLSyntax sql = conn.getDBType().createRDBMS().getSelectTopSQL();
		// Ordering by starttime descending and keeping one row gives the latest scheduled survey
		// for each station; a station with no survey adds nothing, and each id is bound by its
		// toString().
		String s = sql.toSQL(getStandardProps(false), "surveyschedule", "stationid = ?", "starttime DESC", 1);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(s);

			for (Object stationID : stationIDs){
				ps.setString(1, stationID.toString());
				try {
					rs = ps.executeQuery();
					updateFromResult(rs, null, result);
				}
				finally { rs.close(); }				
				
			}
		}
		finally { release(conn, ps, rs);}
	}
	
	/**
	 * Chooses the join query when a station group option is set, so the WHERE clause can test site
	 * group fields, and the plain query otherwise.
	 */
	private void getScheduledSurveysByBasicallyAnything(StandardPsSurveyScheduleByBasicallyAnythingParams params, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = null;
			if(!params.stationGroup.option.isSet()){
				sql = getQuery(12).replace("{0}", params.getSQLWhere(false));
				ps = conn.prepareStatement(sql);
			}
			else{
				sql = getQuery(14).replace("{0}", params.getSQLWhere(true));
				ps = conn.prepareStatement(sql);
			}
			// setSQLParams must bind values in the same order in which getSQLWhere placed the
			// placeholders.
			params.setSQLParams(ps);
			rs = ps.executeQuery();
			// The in-field status and sequence id cannot be checked in SQL, so when either is set
			// the rows are checked again in Java.
			updateFromResult(rs, params.infieldStatus.isSet() || params.sequenceID.isSet() ? new CheckInFieldStatusResultsFromParams(params) : null,  result); // TODO: do we need to check the params as well?
		}
		finally { release(conn, ps, rs); }
	}
	/**************************************************************************************************
	Add an extra check for the in-field-status, as we cannot do this in the SQL.
	*************************************************************************************************/
	static class CheckInFieldStatusResultsFromParams
		implements TrafficSurveyFilter
	{
		/**
		 * The search parameters whose in-field status and sequence id rules are tested on each
		 * row.
		 */
		private final StandardPsSurveyScheduleByBasicallyAnythingParams params;
		/**
		 * A default retrieve-time computer, built with a null argument, shared for every row this
		 * filter checks.
		 */
		private TrafficSurveyFieldRetrieveTimeComputer computer = TrafficSurveyFieldRetrieveTimeComputer.getDefault(null); // TODO: implement for each client.
		
		public CheckInFieldStatusResultsFromParams(StandardPsSurveyScheduleByBasicallyAnythingParams p) { params = p; }
        
                @Override
		public boolean isAllowed(TrafficSurvey survey)
		{
			// A row is kept only when the in-field status rule and the sequence id rule both
			// accept it.
			return params.infieldStatus.isAllowed(computer, survey) && params.sequenceID.isAllowed(computer, survey);
		}
	}
	/**
	 * The window starts at midnight numberOfDaysSinceStart days ago; it ends one day after now, or
	 * numberOfDaysToInvestigate days after that start when that count is at least one. For
	 * example, 7 and 3 give midnight seven days ago up to midnight four days ago.
	 */
	private void getScheduledSurveysByLastPlaceOrRetrieve(int numberOfDaysSinceStart, int numberOfDaysToInvestigate, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(30));
			GregorianCalendar gc=  TimeUtils.newCalendar();
			TimeUtils.resetMidnight(gc);
			gc.add(Calendar.DATE, -numberOfDaysSinceStart);
			
			// from:
			long then = gc.getTimeInMillis();
			
			// to:
			long now = TimeUtils.now(true) + TimeUtils.MSEC_IN_DAY;
			if(numberOfDaysToInvestigate >= 1)
			{
				gc.add(Calendar.DATE, numberOfDaysToInvestigate);
				now = gc.getTimeInMillis();
			}
			
			// The window is bound twice because sql[30] tests it against both surveystart and
			// surveyend.
			conn.setDate(ps, 1, then);
			conn.setDate(ps, 2, now);
			conn.setDate(ps, 3, then);
			conn.setDate(ps, 4, now);
			rs = ps.executeQuery();
			updateFromResult(rs, null, result);
		}
		finally { release(conn, ps, rs);}
	}	

	/**
	 * Streams each survey of the year into out.consumeOther instead of collecting them; a null
	 * surveyType selects all types.
	 */
	@Override
	public void getSurveys(int year, String surveyType, VehicleFilter out)
		throws Exception
	{
		final String SQL = surveyType != null ? getQuery(19) : getQuery(16);
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL);

			// from:
			GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
			ps.setDate(1, new Date(gc.getTimeInMillis()));
			// to:
			gc.add(Calendar.YEAR, 1);
			ps.setDate(2, new Date(gc.getTimeInMillis()));

			if(surveyType != null) ps.setString(3, surveyType);

			rs = ps.executeQuery();
			while(rs.next())
			{
				TrafficSurvey survey = new TrafficSurvey();
				updateFromResult(rs, survey);
				out.consumeOther(survey);
			}
		}
		finally { release(conn, ps, rs);}
	}
	

	//*************************************************************************************************
	// Count total number of surveys in an year, for a given surveyType.
	// @param year    Year for surveys.
	// @param surveyType  Code for surveyType, or null for all types
	// @exception Exception
	//*************************************************************************************************
    
        @Override
	public int countSurveys(int year, String surveyType)
		throws Exception
	{
		// Returns the COUNT value, or 0 if the query gives no row.
		final String SQL = surveyType != null ? getQuery(17) : getQuery(18);
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL);
			GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
			ps.setDate(1, new Date(gc.getTimeInMillis()));
			gc.add(Calendar.YEAR, 1);
			ps.setDate(2, new Date(gc.getTimeInMillis()));
			if(surveyType != null) ps.setString(3, surveyType);

			rs = ps.executeQuery();
			if(!rs.next())
                            return 0;

			return rs.getInt(1);
		}
		finally { release(conn, ps, rs);}
	}

	/**
	 * Rows of the matrix are office status ids 0 to 2 and columns are element 1 of the scheduled
	 * start YMDH array. A survey with status id 2 and month element 5 adds one to result[2][5]. A
	 * survey whose index falls outside the 3 by 12 matrix makes the increment throw, and the empty
	 * catch skips it. A null surveyType compares with SQL NULL, which matches no row.
	 */
	@Override
	public int[][] countSurveysByMonth(int year, String surveyType)
		throws Exception
	{
		int[][] result = new int[3][12];
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(19));
			GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
			ps.setDate(1, new Date(gc.getTimeInMillis()));
			gc.add(Calendar.YEAR, 1);
			ps.setDate(2, new Date(gc.getTimeInMillis()));
			ps.setString(3, surveyType);

			rs = ps.executeQuery();
			while(rs.next()) {
                            TrafficSurvey survey = new TrafficSurvey();
                            updateFromResult(rs, survey);
                            try { result[survey.getOfficeStatus().getStatusId()][survey.getScheduledStartTime_YMDH()[1]]++; } catch (Exception ex) {}
                        }
		}
		finally { release(conn, ps, rs);}

		return result;
	}

	@Override
	public int countSurveysInProject(String projectId)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(24));
			ps.setString(1, projectId);
			rs = ps.executeQuery();
			if(!rs.next()) return 0;
			return rs.getInt(1);
		}
		finally { release(conn, ps, rs);}

	}

	
	/**
	 * On success the connection and insert statement are owned by the returned importer, which can
	 * release them through _release; they are released here only when creating it fails.
	 */
	@Override
	public VehicleFilter getSurveyConsumer(User user)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(9));
			return new _SurveyImporter(this, conn, ps, user);
		}
		catch (Exception ex) { release(conn, ps, null); throw ex; }
	}
	
	
	/**
	 * When no row exists, recordNotFound is called before any column is read.
	 */
	@Override
	public TrafficSurvey getSurvey(int surveyId)
		throws Exception
	{
		TrafficSurvey result = new TrafficSurvey();
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(10));
			ps.setInt(1, surveyId);
			rs = ps.executeQuery();
			if(!rs.next()) ThrowWimnetException.recordNotFound("traffic survey", Integer.toString(surveyId));
			updateFromResult(rs, result);
		}
		finally { release(conn, ps, rs); }
                
		return result;
	}
	
	/**
	 * Looks up a station's survey of the given type scheduled in the given year; when several
	 * match, only the first row returned is used.
	 */
	@Override
	public TrafficSurvey getSurvey(String stationId, int year, String surveyType)
		throws Exception
	{
		TrafficSurvey result = new TrafficSurvey();
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(15));
			
			ps.setString(1, stationId);
			ps.setDate(2, new Date(TimeUtils.newCalendar(year, 0, 1).getTimeInMillis()));
			ps.setDate(3, new Date(TimeUtils.newCalendar(year+1, 0, 1).getTimeInMillis()));
			ps.setString(4, surveyType);
			
			rs = ps.executeQuery();
			if(rs.next())
				updateFromResult(rs, result);
			else
			{
				ThrowWimnetException.recordNotFound("traffic survey", stationId+":"+surveyType+":"+Integer.toString(year));
			}
		}
		finally
		{
			release(conn, ps, rs);
		}
		return result;
	}
	
	/**
	 * Only the first matching row is used when a station has several surveys in the project.
	 */
	@Override
	public TrafficSurvey getSurveyFromProject(String stationId, String projectId)
		throws Exception
	{
		TrafficSurvey result = new TrafficSurvey();
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(20));
			
			ps.setString(1, stationId);
			ps.setString(2, projectId);
			
			rs = ps.executeQuery();
			if(rs.next())
				updateFromResult(rs, result);
			else
				ThrowWimnetException.recordNotFound("traffic survey", stationId+":"+projectId);
		}
		finally {  release(conn, ps, rs); }
                
		return result;
	}
	
	// surveys within this project only:
	private void getSurveysInProject(String projectId, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(21));
			ps.setString(1, projectId);
			rs = ps.executeQuery();
			updateFromResult(rs, null, result);
		}
		finally { release(conn, ps,rs); }
	}

	/**
	 * Runs sql[10] once per id, so results follow the input order; ids with no row add nothing and
	 * a null element fails on intValue().
	 */
	private void getSurveys(Iterable<Integer> surveyIDs, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(10));
			for(Integer surveyId : surveyIDs){
				ps.setInt(1, surveyId.intValue());
				rs = ps.executeQuery();
				try { updateFromResult(rs, null, result); } finally { rs.close(); }
			}
		}
		finally { release(conn, ps, null); }
	}
	
	
	/**
	 * Wraps the value in the field delimiter before making a contains pattern, so a search for D12
	 * does not match a packed field holding D123.
	 */
	private String getMangledParam(String value)
	{
		return QueryStringResource.createContainsParam("|" +value+ "|");
	}

	/**
	 * Searches placements whose actual start lies within daysMargin days either side of fromTime;
	 * a margin of 2 gives a four-day window. Rows whose text matched only by chance are dropped by
	 * HasDeviceIDFilter.
	 */
	private void getSurveysFromDeviceIdTimePlaced(String deviceId, long fromTime, int daysMargin, TrafficSurveyList result)
		throws Exception
	{
		if(deviceId == null) return; // just return nothing
		
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(32));
			GregorianCalendar gc = TimeUtils.newCalendar(fromTime);
			gc.add(Calendar.DATE, -(daysMargin));
			long from = gc.getTimeInMillis();
			gc = TimeUtils.newCalendar(fromTime);
			gc.add(Calendar.DATE, daysMargin);
			long to = gc.getTimeInMillis();
			conn.setDate(ps, 1, from);
			conn.setDate(ps, 2, to);
			ps.setString(3, getMangledParam(deviceId));
			rs = ps.executeQuery();
			updateFromResult(rs, new HasDeviceIDFilter(deviceId), result);
		}
		finally { release(conn, ps, rs);}
	}
	/**
	 * Keeps a survey only when one of its device ids equals the searched id, as decided by
	 * hasDevice.
	 */
	static class HasDeviceIDFilter
		implements TrafficSurveyFilter
	{
		private String deviceId;
		public HasDeviceIDFilter(String deviceId) { this.deviceId = deviceId; }

                @Override
		public boolean isAllowed(TrafficSurvey survey)
		{
			return survey.field.hasDevice(deviceId);
		}
		
	}
	/**
	 * A non-null projectID narrows the device search to that project with sql[31]; otherwise
	 * sql[23] searches all surveys.
	 */
	private void getSurveysFromProjectDeviceId(String projectID, String deviceId, TrafficSurveyList result)
		throws Exception
	{
		if(deviceId == null) return; // just return nothing
		
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if(projectID != null){
				ps = conn.prepareStatement(getQuery(31));
				ps.setString(1, projectID);
				ps.setString(2, getMangledParam(deviceId));
			}
			else{
				ps = conn.prepareStatement(getQuery(23));
				ps.setString(1, getMangledParam(deviceId));
			}
			rs = ps.executeQuery();
			updateFromResult(rs, new HasDeviceIDFilter(deviceId), result);
		}
		finally { release(conn, ps, rs);}
	}

	/**
	 * Invoice ids live in the packed text, so the same LIKE query as the device search is used and
	 * MatchInvoiceIDFilter then keeps exact matches.
	 */
	private void getSurveysFromInvoiceID(String invoiceID, TrafficSurveyList result)
		throws Exception
	{
		if(invoiceID == null) return; // just return nothing
		
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(23));
			ps.setString(1, getMangledParam(invoiceID));
			rs = ps.executeQuery();

			MatchInvoiceIDFilter f = new MatchInvoiceIDFilter(invoiceID);
			updateFromResult(rs, f, result);
		}
		finally { release(conn, ps, rs);}
	}
	static class MatchInvoiceIDFilter
		implements TrafficSurveyFilter
	{
		private String invoiceID;
		public MatchInvoiceIDFilter(String invoiceID) { this.invoiceID = invoiceID; }

                @Override
		public boolean isAllowed(TrafficSurvey survey)
		{
			// Matching ignores case and needs the survey to report an invoice id.
			if(survey.hasInvoiceID() && survey.getInvoiceID().equalsIgnoreCase(invoiceID)) return true;
			else return false;
		}
		
	}
	/**
	 * Finds site groups by the surveyprojid2 field and keeps those whose project id in slot 1
	 * equals projectID2; exactly one must remain, otherwise throwException is called with the
	 * count. The client id search then runs in that group's main project.
	 */
	private void getSurveysFromSecondProjectClientId(String projectID2, String clientSurveyId, TrafficSurveyList result)
		throws Exception
	{
		Collection<SiteGroup> groups = super.getPs().getPsSitegroup().getSiteGroupsBy(StationGroupFieldEnum.surveyprojid2, projectID2);
		ArrayList<TrafficSurveyProject> tsps = new ArrayList();
		for(SiteGroup grp : groups) { TrafficSurveyProject tsp = new TrafficSurveyProject(grp); if(projectID2.equals(tsp.getSurveyProjectId(1))) tsps.add(tsp); }
		if(tsps.size() != 1) throwException("Number of station groups not equal to 1", tsps.size());
		 
		getSurveysFromProjectClientId(tsps.get(0).getSurveyProjectId(), clientSurveyId, result);
	}
	
	// scans all surveys of the project, as the client survey id is stored in the mangled field
	private void getSurveysFromProjectClientId(String projectID, String clientSurveyId, TrafficSurveyList result)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(21));
			ps.setString(1, projectID);
			rs = ps.executeQuery();
			// Surveys without a client survey id are skipped; the comparison is exact and case
			// sensitive.
			while(rs.next()) {
				TrafficSurvey survey = new TrafficSurvey();
				updateFromResult(rs, survey);
				if(survey.getClientSurveyId() != null)
				{
					if(survey.getClientSurveyId().equals(clientSurveyId)) result.add(survey);
				}
			}
		}
		finally { release(conn, ps, rs);}
	}

	
	/**
	 * Finds the survey whose previousid equals surveyId, that is the one scheduled to follow it;
	 * only the first row is used.
	 */
	@Override
	public TrafficSurvey getSurveyFromPreviousId(int surveyId)
		throws Exception
	{
		TrafficSurvey result = new TrafficSurvey();
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(13));
			ps.setInt(1, surveyId);
			rs = ps.executeQuery();
			if(rs.next())
				updateFromResult(rs, result);
			else
				ThrowWimnetException.recordNotFound("traffic survey", Integer.toString(surveyId));
		}
		finally { release(conn, ps, rs); }
                
		return result;
	}

	
	@Override
	public void updateSurvey(User user, TrafficSurvey survey)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(8));
			updateSurvey(conn, ps, survey);
		}
		finally { release(conn, ps, null); }
	}
	
	
	/**
	 * The counter i lets the optional lng/lat pair shift surveyid to the last position of sql[8].
	 * Returns the affected row count, which is 0 when the id does not exist.
	 */
	private int updateSurvey(PooledConnection conn, PreparedStatement ps, TrafficSurvey survey)
		throws Exception
	{
		int i = 1;
		ps.setString(i++, survey.getStationId());
		ps.setString(i++, survey.getTypeOfSurvey());
			ps.setString(i++, noNull(survey.getProjectId()));
		conn.setDate(ps, i++, survey.getScheduledStartTime());
		ps.setInt(i++, survey.getDurationHours());
		ps.setInt(i++, survey.getOfficeStatus().getStatusId());
		ps.setInt(i++, survey.getPreviousSurveyId());

		ps.setString(i++, mangler.toString(survey));

		ps.setString(i++, survey.getOfficeNotes());
		ps.setString(i++, survey.field.tech_install);
		if(ST != null)
		{
			ps.setDouble(i++, survey.field.latLongHeight.longitude);
			ps.setDouble(i++, survey.field.latLongHeight.latitude);
		}
		
		ps.setInt(i++, survey.getSurveyId());

		return ps.executeUpdate();
	}

	/**
	 * Loads the surveys, sets one field on each in memory, and saves each with the full update; a
	 * failed save is collected and the loop goes on. An exception from setValue is outside the
	 * inner try and ends the whole call, and ids that were not found are simply absent from the
	 * loop.
	 */
	@Override
	public List<Exception> updateSurveys(User user, List<Integer> surveyIds, TrafficSurveyFieldEnum field, String value) throws Exception {
		TrafficSurveyList surveys = new TrafficSurveyList();
		getSurveys(PsSurveySearchKey.BY_SURVEYIDS, surveyIds, surveys);

		ArrayList<Exception> result = new ArrayList();
		int i = 0;

		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(8));
			for(TrafficSurvey survey : surveys){
				field.setValue(survey, value);
				try { updateSurvey(conn, ps, survey); }
				catch(Exception ex) { result.add(ex); }
			}
		}
		finally { release(conn, ps, null); }

		return result;
	}



	/**
	 * Packs fields that have no column of their own into one '|' separated text stored in
	 * surveydeviceid, and unpacks it again. Field positions must never move, because stored rows
	 * are read by index.
	 */
	static class MangledExtraSurveyFields
	{
		/**
		 * Locale.ROOT makes the decimal separator always '.', which Double.parseDouble in
		 * fromString expects.
		 */
		private DecimalFormat df1 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		private DecimalFormat df6 = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		/**
		 * Scheduled retrieve time is stored to the hour, so minutes and seconds are lost on a
		 * round trip.
		 */
		private SimpleDateFormat sdfScheduledRetrieveTime = TimeUtils.simpleDateFormat("yyyy/MM/dd HH");
		
		/**
		 * Collects the current values of a survey, including its six device ids, into the
		 * positional toString below.
		 */
		private String toString(TrafficSurvey survey)
		{
                        return toString(survey.stationInfo.direction, survey.stationInfo.lanes, survey.getSequenceId(), survey.field.latLongHeight.toLatLngHeight(), new String[] { survey.field.getDeviceId(0), survey.field.getDeviceId(1), survey.field.getDeviceId(2), survey.field.getDeviceId(3), survey.field.getDeviceId(4), survey.field.getDeviceId(5) }, survey.expectedNumberOfCounters, survey.field.actualCountersUsed, survey.stationInfo.speedKph, survey.field.actualStartHour, survey.field.countPos, survey.field.countNeg, survey.getClientSurveyId(), survey.stationInfo.area, survey.field.alarmCode, survey.field.tech_retrieve, survey.getScheduledRetrieveTime(), survey.field.cameraFacing, survey.pricing.client, survey.getInvoiceID(), survey.field.tmpID);
		}
		
		private final char DELIM = '|';
		
		/**
		 * Writes 26 fields, indices 0 to 25: lat, lng, direction, lanes, sequence id, device 0,
		 * counters used, speed, start hour, positive and negative counts, client survey id,
		 * expected counters, devices 1 to 3, area, alarm ordinal, retrieve tech, devices 4 and 5,
		 * retrieve time, camera facing, pricing client, invoice id and tmpID. latLngHeight needs
		 * at least two elements and deviceIDs6 six.
		 */
		public String toString(int dir, int lanes, int sequenceID, double[] latLngHeight, String[] deviceIDs6, int expectedNumberOfCounters, int actualCounters, double speedKph, int startHourOfDay, int countPos, int countNeg, String clientSurveyId, String stationArea, TrafficSurveyFieldAlarm fieldAlarm, String fieldTechRetrieve, long scheduledRetrieveTime, int cameraFacing, int pricing_client, String invoiceID, int tmpID)
		{
			StringBuilder result = new StringBuilder(df6.format(latLngHeight[0]));
			result.append('|'); result.append(df6.format(latLngHeight[1]));
			result.append('|'); result.append(dir);
			result.append('|'); result.append(lanes);

			result.append('|'); result.append(sequenceID);

			result.append('|'); result.append(PsBase.noNull(deviceIDs6[0]));
			
			// some fields need to be output in exact positions, for later upgrades to work
			// 5
			result.append('|'); result.append(actualCounters);
			result.append('|'); result.append(df1.format(speedKph));
			result.append('|'); result.append(startHourOfDay);
			result.append('|'); result.append(countPos);
			result.append('|'); result.append(countNeg);
			// 10
			result.append('|'); result.append(PsBase.noNull(clientSurveyId));
			result.append('|'); result.append(expectedNumberOfCounters);
			result.append('|'); result.append(PsBase.noNull(deviceIDs6[1]));
			result.append('|'); result.append(PsBase.noNull(deviceIDs6[2]));
			result.append('|'); result.append(PsBase.noNull(deviceIDs6[3]));
			// 15
			// replace any | in the string with / :
			result.append('|'); result.append(PsBase.noNull(stationArea).replace('|', '/'));
			// The alarm is stored as its enum ordinal, so reordering TrafficSurveyFieldAlarm
			// changes the meaning of rows already stored.
			result.append('|'); result.append(fieldAlarm.ordinal());
			result.append('|'); result.append(PsBase.noNull(fieldTechRetrieve));
			result.append('|'); result.append(PsBase.noNull(deviceIDs6[4]));
			result.append('|'); result.append(PsBase.noNull(deviceIDs6[5]));
			// 20
			result.append('|'); result.append(sdfScheduledRetrieveTime.format(scheduledRetrieveTime));
			result.append('|'); result.append(cameraFacing);
			result.append('|'); result.append(pricing_client);
			result.append('|'); result.append(PsBase.noNull(invoiceID));
			result.append('|'); result.append(tmpID);
			// 25
			
			return result.toString();
		}
		
		/**
		 * Fields 0 to 7 are required: if any of them fails to parse, the whole text is stored as
		 * device id 0, though fields already set stay set. Fields 8 to 25 are read in order and
		 * the first failure stops the rest. For example, a 12-field record sets everything up to
		 * the client survey id at index 11, then fields[12] throws and the remaining values keep
		 * their defaults.
		 */
		public void fromString(String delimitedField, TrafficSurvey result)
		{
                    try {
                        String[] fields = StringTool.split(delimitedField, '|');

                        // error in these fields will abort the process:
                        result.field.latLongHeight.latitude = Double.parseDouble(fields[0]);
                        result.field.latLongHeight.longitude = Double.parseDouble(fields[1]);
                        result.stationInfo.direction = Integer.parseInt(fields[2]);
                        result.stationInfo.lanes = Integer.parseInt(fields[3]);

                        result.setSequenceId(Integer.parseInt(fields[4]));

                        result.field.setDeviceId(0, fields[5]);

                        result.field.actualCountersUsed = Integer.parseInt(fields[6]);
                        result.stationInfo.speedKph = Double.parseDouble(fields[7]);

                        // later fields may be missing in older records; errors here are ignored:
                        try
                        {
                                result.field.actualStartHour = Integer.parseInt(fields[8]);
                                // Only one hour is stored, so the end hour starts equal to the
                                // start hour.
                                result.field.actualEndHour = result.field.actualStartHour;

                                result.field.countPos = Integer.parseInt(fields[9]);
                                result.field.countNeg = Integer.parseInt(fields[10]);

                                result.setClientSurveyId(fields[11]);

                                result.expectedNumberOfCounters = Integer.parseInt(fields[12]);

                                result.field.setDeviceId(1, fields[13]);
                                result.field.setDeviceId(2, fields[14]);
                                result.field.setDeviceId(3, fields[15]);

                                result.stationInfo.area = fields[16];

                                // Index into the alarm enum by the stored ordinal; an ordinal out
                                // of range is caught like any other late-field error.
                                result.field.alarmCode = TrafficSurveyFieldAlarm.values()[Integer.parseInt(fields[17])];
                                result.field.tech_retrieve = fields[18];

                                result.field.setDeviceId(4, fields[19]);
                                result.field.setDeviceId(5, fields[20]);

                                result.setScheduledRetrieveTime(sdfScheduledRetrieveTime.parse(fields[21]).getTime());

                                result.field.cameraFacing = Integer.parseInt(fields[22]);
                                result.pricing.client = Integer.parseInt(fields[23]);
                                result.setInvoiceID(fields[24]);
                                result.field.tmpID = Integer.parseInt(fields[25]);
                        }
                        catch(Exception ex) {}
                    }

                    catch(Exception ex) { result.field.setDeviceId(0, delimitedField); }
		}
	}

	interface TrafficSurveyFilter
	{
		public boolean isAllowed(TrafficSurvey survey);
	}

	/**
	 * Reloads the survey, clears its stored retrieve time and asks the project's computer for a
	 * new one. It then packs the new direction, lanes, location, devices, counters, speed, camera
	 * facing and placement hour with the other stored values, and writes them with the placement
	 * time and field tech through sql[28]. Notes are then stored, and any failure there is
	 * ignored.
	 */
	public void placeCounter(User user, int surveyId, long actualPlaceTime, double[] latLngHeight, String fieldTech, int direction, int lanes, double speedKPH, int actualCountersUsed, String[] deviceIDs6, String notes, int cameraFacing)
		throws Exception
	{
		TrafficSurvey srv = getSurvey(surveyId);
		srv.resetScheduledRetrieveTime();
		TrafficSurveyProject project = getProject(srv.getProjectId());
		long scheduledRetrieveTime = project.getRetrieveComputer().computeRetrieveTime(srv);

		// The start hour is the hour of actualPlaceTime, and the new scheduled retrieve time
		// replaces the stored one.
		String mangled = mangler.toString(direction, lanes, srv.sequenceId, latLngHeight, deviceIDs6, srv.expectedNumberOfCounters, actualCountersUsed, speedKPH, TimeUtils.getHour(actualPlaceTime), srv.field.countPos, srv.field.countNeg, srv.getClientSurveyId(), srv.stationInfo.area, srv.field.alarmCode, srv.field.tech_retrieve, scheduledRetrieveTime, cameraFacing, srv.pricing.client, srv.getInvoiceID(), srv.field.tmpID);

		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(28));
			ps.setString(1, mangled);
			conn.setDate(ps, 2, actualPlaceTime);
			ps.setString(3, fieldTech);
			ps.setInt(4, surveyId);
			ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
		
		// in all cases, attempt to store the notes...
		try { addNote(user, srv, actualPlaceTime, notes); } catch(Exception ex){}
	}
	
	/**
	 * Keeps every stored packed value except the positive and negative counts, taken from
	 * surveyNewData, and the retrieve tech, which becomes the user's name. It writes those with
	 * the pickup time through sql[29].
	 */
	public void retrieveCounter(User user, long pickupTime, TrafficSurvey surveyNewData)
		throws Exception
	{
		TrafficSurvey srv = getSurvey(surveyNewData.getSurveyId());
		
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(29));
			
			String mangledField = mangler.toString(srv.stationInfo.direction, srv.stationInfo.lanes, srv.sequenceId, srv.field.latLongHeight.toLatLngHeight(), new String[] {srv.field.getDeviceId(0), srv.field.getDeviceId(1), srv.field.getDeviceId(2), srv.field.getDeviceId(3), srv.field.getDeviceId(4), srv.field.getDeviceId(5)}, srv.expectedNumberOfCounters, srv.field.actualCountersUsed, srv.stationInfo.speedKph, srv.field.actualStartHour, surveyNewData.field.countPos, surveyNewData.field.countNeg, srv.getClientSurveyId(), srv.stationInfo.area, srv.field.alarmCode, user.getName(), srv.getScheduledRetrieveTime(), srv.field.cameraFacing, srv.pricing.client, srv.getInvoiceID(), srv.field.tmpID);

			ps.setString(1, mangledField);
			conn.setDate(ps, 2, pickupTime);
			ps.setInt(3, srv.getSurveyId());

			ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
		
		// in all cases, attempt to store the notes...
		try { addNote(user, srv, pickupTime, surveyNewData.field.surveyEndComment); } catch(Exception ex){}
	}
	
	/**
	 * Returns false without storing anything when time is 0 or less, or when notes are null or
	 * blank. Otherwise the note is filed against the survey's station with the survnote purpose,
	 * dated at the start of that day.
	 */
	private boolean addNote(User user, TrafficSurvey srv, long time, String notes)
		throws Exception
	{
		if(time <= 0) return false;
		if(notes == null) return false;
		notes = notes.trim();
		if(notes.length() == 0) return false;

		// convert to the start of the day:
		time = TimeUtils.resetMidnight(TimeUtils.newCalendar(time));
		
		// The survey's station id is the station's client id, so the station is looked up by
		// BY_STATIONID to get its internal id.
		TrafficMonitoringStation stn = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, srv.getStationId(), false);
		// store notes as a file attached to the station:
		service.getPs().getPsSite().getFiles().addNote(user, stn.getId(), notes, ContentPurpose.survnote.getId(), time);
		return true;
	}
	
	/**
	 * A start note is dated on the actual start day. An end note is dated on the actual end day
	 * or, with no end, at start plus duration; a 48-hour survey adds 172,800,000 ms. With neither
	 * event, time stays 0 and addNote stores nothing.
	 */
	@Override
	public void setFieldNote(User user, int surveyID, boolean start_or_end, String notes)
		throws Exception
	{
		TrafficSurvey srv = getSurvey(surveyID);
		long time = 0;
		if(start_or_end)
		{
			if(srv.field.hasSurveyStart()) time = srv.field.getActualStartDay();
		}
		if(!start_or_end)
		{
			if(srv.field.hasSurveyEnd()) time = srv.field.getActualEndDay();
			else if(srv.field.hasSurveyStart()) time = srv.field.getActualStart() + srv.getDurationHours()*TimeUtils.MSEC_IN_HOUR;
		}
		
		addNote(user, srv, time, notes);
	}
	@Override
	public void deleteFieldNote(User user, int surveyID, boolean start_or_end)
		throws Exception
	{
	}

	
	/**
	 * Zeroes the location only inside the packed text and writes it with sql[33], returning the
	 * updated row count; the spatial columns are not rewritten.
	 */
	public int resetFieldCoordinate(User user, int surveyID)
		throws Exception
	{
		TrafficSurvey srv = getSurvey(surveyID);
		srv.field.setLocation(0,0,0);
		String mangledField = mangler.toString(srv);
		return setMangledFields(user, surveyID, mangledField);
	}
	
	/**
	 * Rewrites only the packed surveydeviceid text of one survey and returns the affected row
	 * count.
	 */
	private int setMangledFields(User user, int surveyID, String mangledField)
		throws Exception
	{
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(33));
			ps.setString(1, mangledField);
			ps.setInt(2, surveyID);
			return ps.executeUpdate();
		}
		finally { release(conn, ps,  null); }
	}
	
	/**
	 * Uses the same computation as placeCounter but keeps every other stored value, writing only
	 * the packed text.
	 */
	@Override
	public void recomputeScheduledRetrieveTime(User user, int surveyID)
		throws Exception
	{
		TrafficSurvey srv = getSurvey(surveyID);
		srv.resetScheduledRetrieveTime();
		TrafficSurveyProject project = getProject(srv.getProjectId());
		long scheduledRetrieveTime = project.getRetrieveComputer().computeRetrieveTime(srv);
		srv.setScheduledRetrieveTime(scheduledRetrieveTime);
		String mangledField = mangler.toString(srv);
		
		setMangledFields(user, surveyID, mangledField);
	}

	/******************************************************************************************************************
	Get the notes (logged via the survnote key) corresponding to the surveys in list.
	@param surveys List TrafficSurveys to retrieve notes for.
	@exception Exception
	******************************************************************************************************************/

	@Override
	public void attachFieldNotes(TrafficSurveyList surveys)
		throws Exception
	{
		// Loads all stations of the listed surveys in one call, then reads each station's survnote
		// files once, keyed by client id so surveys of the same station share one list.
		StationList stations = new StationList();
		service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST,  surveys.toStationIdArray(), false, false, -1, stations);
		HashMap<String, List<ImageObjectInfo>> notes_by_stationid = new HashMap();
		for(TrafficMonitoringStation stn : stations)
		{
			List<ImageObjectInfo> notes = service.getPs().getPsSite().getFiles().getFilesOfPurposeForSite(stn.getId(), ContentPurpose.survnote);
			if (notes.size() > 0) notes_by_stationid.put(stn.getClientID(), notes);
			
		}
		for(TrafficSurvey survey : surveys)
		{
			List<ImageObjectInfo> wcl = notes_by_stationid.get(survey.getStationId());
			if(wcl != null) attachFieldNotes(wcl, survey.field);
		}
	}
	/*****************************************************************************************************************
	Get the notes (logged via the survnote key) corresponding to the survey given
	@param survey The survey to attach notes to.
	@return true if notes are found.
	@exception Exception
	*****************************************************************************************************************/

	@Override
	public boolean attachFieldNotes(TrafficSurvey survey)
		throws Exception
	{
		// Get the notes from the time from just prior to the actual start time to just after the end,
		// allowing for the possibility that the realtime clock is out on the field tech:
		long[] extendedDates = new long[2];
		// The window runs from one day before the actual start to seven days after the latest
		// start or end event; a survey started at T and ended at T+2 days searches from T−1 day to
		// T+9 days.
		extendedDates[0] = (survey.field.getActualStart() - TimeUtils.MSEC_IN_DAY);
		extendedDates[1] = (survey.field.getActualLatestStartEndEvent() + 7L*TimeUtils.MSEC_IN_DAY); // note one of these may be zero
		
		TrafficMonitoringStation spn = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
		List<ImageObjectInfo> wcl = service.getPs().getPsSite().getFiles().getFilesOfPurposeForSite(spn.getId(), ContentPurpose.survnote.getId(), extendedDates[0], extendedDates[1]);
		
		return attachFieldNotes(wcl, survey.field);
		
	}
	
	/**
	 * Notes are handled in list order and a later note overwrites an earlier one. A note at or
	 * before the actual start sets the start comment, one at or after the actual end sets the end
	 * comment, and one in between also sets the start comment. When the end is 0, every note after
	 * the start counts as an end comment.
	 */
	private boolean attachFieldNotes(List<ImageObjectInfo> wcl, TrafficSurveyFieldInfo result)
	{
		if(wcl.size() == 0) return false;
		for(ImageObjectInfo wc : wcl)
                {
                    if (wc.getDate().getTime() <= result.getActualStart())
                        result.surveyStartComment = wc.getDescription();

                    else if (wc.getDate().getTime() >= result.getActualEnd())
                        result.surveyEndComment = wc.getDescription();

                    else result.surveyStartComment = wc.getDescription(); // neither at start nor end - add to beginning.
                }
		return true;
	}

	/******************************************************************************************************************
	Remove all data from the field block, which reverts this survey back to being a scheduled survey (i.e., not
	recorded by the user in the field) by passing zeroes to all values.  This does not actually remove the record
	from the database.
	@param user
	@param surveyID
	@exception Exception
	******************************************************************************************************************/

	public void removeFieldInstruction(User user, int surveyID)
		throws Exception
	{
		// Reverts a survey to the scheduled state by wiping its field input and replaying
		// placement and retrieval with time 0 and no notes, so addNote stores nothing.
		// placeCounter reloads the survey itself, so the wiped values reach it only through the
		// arguments.
		TrafficSurvey srv = getSurvey(surveyID);
		srv.field.wipeInputData();
		// Speed is cast to int here, so 62.7 kph is written as 62.
		placeCounter(user, surveyID, 0, srv.getLatLongHeight(), srv.field.tech_install, srv.stationInfo.direction, srv.stationInfo.lanes, (int)srv.stationInfo.speedKph, srv.field.actualCountersUsed, srv.field.get6DeviceIds(), null, 0);
		retrieveCounter(user, 0, srv);
	}
	
	public void updateSurveyFromField(User user, int surveyId, int countRecordedPosDir, int countRecordedNegDir, String surveydeviceid, String fieldTech, double speedKPH, java.util.Date surveystart, java.util.Date surveyend, Properties props, double[] latlng) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		int updated = 0;
		try {
			int idx = 1;
			ps = conn.prepareStatement(getQuery(26));

			// The countdata column keeps only the sum of both directions; the per-direction counts
			// are not stored here.
			ps.setInt(idx++, countRecordedPosDir + countRecordedNegDir);

			ps.setDouble(idx++, speedKPH);
			ps.setString(idx++, surveydeviceid);
			conn.setDate(ps, idx++, surveystart);
			conn.setDate(ps, idx++, surveyend);
			ps.setString(idx++, fieldTech);

			// The Properties go into field_sheet as a blob in whatever form conn.setBlob writes.
			conn.setBlob(ps, idx++, props);
			
			if(ST != null)
			{
                                // latlng[1] is bound before latlng[0] to fill the lng/lat pair;
                                // latlng must be non-null with two elements whenever ST is set.
                                ps.setDouble(idx++, latlng[1]);
				ps.setDouble(idx++, latlng[0]);
			}
			ps.setInt(idx++, surveyId);
				
			updated = ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
	}

	@Override
	public void updateStationId(User user, String oldStationId, String newStationId) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		int updated = 0;
		try {
			ps = conn.prepareStatement(getQuery(25));
			ps.setString(1, newStationId);
			ps.setString(2, oldStationId);
			updated = ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
	}

	/**
	 * The status is bound once and each id then runs its own update; ids that match no row change
	 * nothing and raise no error.
	 */
	@Override
	public void updateSurveysStatus(User user, List<Integer> surveyIds, TrafficSurveyStatus status) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = conn.prepareStatement(getQuery(22));
		int updated = 0;
		try {
			// TODO: change this to a batch
			ps.setInt(1, status.getStatusId());
			for(int survId : surveyIds)
			{
				ps.setInt(2, survId);
				updated += ps.executeUpdate(); // TODO: we should be returning an array showing which ones were updated.
			}
		}
		finally { release(conn, ps, null); }
	}
	@Override
	public void deleteSurvey(User user, int surveyId) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		int updated = 0;
		try {
			ps = conn.prepareStatement(getQuery(4));
			ps.setInt(1, surveyId);
			updated = ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
	}

	/**
	 * Deletes only the survey schedule rows of the station, not the station itself.
	 */
	@Override
	public void deleteStation(User user, String stationId) throws Exception {
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		int updated = 0;
		try {
			ps = conn.prepareStatement(getQuery(5));
			ps.setString(1, stationId);
			updated = ps.executeUpdate();
		}
		finally { release(conn, ps, null); }
	}


	/**********************************************************************************************************************
	Get the list of surveys of certain types.
	@param user The current user
	@return Array of TrafficSurveyType
	@exception Exception
	**********************************************************************************************************************/

	@Override
	public TrafficSurveyType[] getSurveyTypes(User user) throws Exception {
		// Returns the shared array itself, so a caller that changes an element changes it for all
		// later calls.
		return surveyTypes;
	}

    
	@Override
	public TrafficSurveyType getSurveyType(User user, String id) throws Exception {
		// Linear search with exact, case-sensitive id matching; null when the id is null or not
		// found.
		if(id == null) return null;
		
		for(int i = 0; i < surveyTypes.length; i++) {
			if(surveyTypes[i].getId().equals(id)) return surveyTypes[i];
		}
		return null;
	}

	@Override
	public void createSurveyType(User user, String name, String value) throws Exception {
		throwMethodNotImplemented("createSurveyType");
        }

	/**
	 * A negative month deletes the whole year; months 0 to 11 follow Calendar numbering. Month 11
	 * of year Y deletes from Dec 1 of Y up to Jan 1 of Y+1, which is why that case gets its own
	 * branch.
	 */
	@Override
	public void deleteSurveyType(User user, int year, int month, String surveyType) throws Exception {
		// setup query to delete the range:
		long fromTime = 0;
		long toTime = 0;
		if(month < 0){
                    fromTime = TimeUtils.newCalendar(year, 0, 1).getTimeInMillis();
                    toTime = TimeUtils.newCalendar(year+1, 0, 1).getTimeInMillis();
		}
		else{
                    fromTime = TimeUtils.newCalendar(year, month, 1).getTimeInMillis();
                    if(month < 11)
                        toTime = TimeUtils.newCalendar(year, month+1, 1).getTimeInMillis();
                    else
                        toTime = TimeUtils.newCalendar(year+1, 0, 1).getTimeInMillis();
		}

		// and delete them:
		int updated = 0;
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		try {
                    ps = conn.prepareStatement(getQuery(3));
                    ps.setDate(1, new java.sql.Date(fromTime));
                    ps.setDate(2, new java.sql.Date(toTime));
                    ps.setString(3, surveyType);
                    updated = ps.executeUpdate(); // TODO: should return an indication of how many changed in future
                }
		finally {
                    release(conn, ps, null);
                }
	}
	
	/**
	 * A site group whose description equals contractDescription counts as the existing project and
	 * is returned as it stands, ignoring the other arguments; any exception from that lookup
	 * counts as not found. Otherwise a new job group is created for the year of earliestStartTime,
	 * its project fields are set and the group is saved.
	 */
	@Override
	public TrafficSurveyProject newProject(User user, Group contractorGroup, String projectId0, String projectId_Client, String projectId2, String contractDescription, String clientID, String contractPurpose, TrafficSurveyType dataType, TrafficSurveyFieldRetrieveTimeComputer retrieveComputer, int expectedDurationHours, long earliestStartTime, long latestFinishTime, long resultsDueBy)
		throws Exception
	{
		SiteGroup stationGroup = null;
		TrafficSurveyProject result = null;
		
		// First, check if we already have this project:
		try
		{
			stationGroup = getPs().getPsSitegroup().getSiteGroupByDescription(contractDescription);
			result = new TrafficSurveyProject(stationGroup);
		}
		catch(Exception ex) {}
		
		if(stationGroup == null)
		{
			StationGroupCategory groupCategory = StationGroupCategory.job;
			stationGroup = service.getNewStationGroup().doProcessNoPolygon(projectId0, contractDescription, groupCategory, TimeUtils.getYear(earliestStartTime), true, user, contractorGroup.getName());
			result = new TrafficSurveyProject(stationGroup);
			result.setSurveyProjectId(1, projectId_Client);
			result.setSurveyProjectId(2, projectId2);
			result.setSurveyClientID(clientID);
			result.setContractorID(contractorGroup.getDescription());
			result.setContractPurpose(contractPurpose);
			result.setDataType(dataType);
			result.setRetrieveComputer(retrieveComputer);
			result.setDurationHrs(expectedDurationHours);
			result.setCurrent(true);
			result.setSurveyTimeFrames(earliestStartTime, latestFinishTime, resultsDueBy);
			
			// commit any other changes to the DB:
			service.getPs().getPsSitegroup().updateSiteGroup(user, stationGroup);
		}
		
		return result;
	}
	@Override
	public void deleteProject(User user, String projectId)
		throws Exception
	{
	}
	
	/**
	 * A project id is a site group id, and the project is a view over that group.
	 */
	@Override
	public TrafficSurveyProject getProject(String projectId)
		throws Exception
	{
		SiteGroup group = super.getPs().getPsSitegroup().getSiteGroup(projectId);
		return new TrafficSurveyProject(group);
	}
	
	@Override
	public List<TrafficSurveyProject> getProjects(User user, int year)
		throws Exception
	{
		List<TrafficSurveyProject> result = new ArrayList();
		// A year of 0 keeps every job group; otherwise only projects whose year matches are
		// returned.
		SiteGroupList list = super.getPs().getPsSitegroup().getSiteGroupsByCategory(user, false, StationGroupCategory.job);
		for(int i = 0; i < list.size(); i++)
		{
			TrafficSurveyProject project = new TrafficSurveyProject(list.getGroup(i));
			if(year == 0 || project.getYear() == year) result.add(project);
		}
		
		return result;
	}
	

	@Override
	public List<String> getSurveyContractorIds()
		throws Exception
	{
		// Returns a new empty list on every call.
		List<String> result = new ArrayList();
		return result;
	}

	
	/****************************************************************************************
	Get all the survey projects that have stations in the given station group, with surveys
	starting since the given year.
	@param user The current user
	@param groupname
	@param sinceYear
	@exception Exception
	****************************************************************************************/

	@Override
	public List<TrafficSurveyProject> getProjectsInRegion(User user, String groupname, int sinceYear)
		throws Exception
	{
		// Distinct project ids come from the SQL; blank ids are turned into null and skipped. Each
		// project is then loaded by getProject after the connection is released, one site group
		// lookup per id.
		PooledConnection conn = super.getHomeConnection(user);
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> projectIDs = new ArrayList();
		try {
			String sql = getQuery(35);
			ps = conn.prepareStatement(sql);
			ps.setString(1, groupname);
			GregorianCalendar gc = TimeUtils.newCalendar(sinceYear, 0, 1);
			ps.setDate(2, new java.sql.Date(gc.getTimeInMillis()));
			rs = ps.executeQuery();
			while(rs.next())
			{
				String projID = Nullifier.nullify(rs.getString(1));
				if(projID != null) projectIDs.add(projID);
			}
		}
		finally { release(conn, ps, rs); }
		
		List<TrafficSurveyProject> result = new ArrayList();
		for(String projectId : projectIDs)
		{
			TrafficSurveyProject project = getProject(projectId);
			result.add(project);
		}
		return result;
	}


	/**
	 * Lets the survey importer release the connection and statement handed to it by
	 * getSurveyConsumer.
	 */
	protected void _release(PooledConnection conn, PreparedStatement ps)
        {
            super.release(conn, ps, null);
        }
	
	/**
	 * Reads columns by position, so it depends on the order set in getStandardProps. The packed
	 * text is unpacked after setLocation, so its lat/lng replace the spatial columns whenever its
	 * required fields parse. Actual start and end are set last because they need the hours taken
	 * from the packed text. A null starttime fails at getDate(5).getTime().
	 */
	private void updateFromResult(ResultSet rs, TrafficSurvey survey)
		throws Exception
	{
		String extraFields = rs.getString(9);
		
		// The countdays column holds hours written by setParams, so it is divided by 24 here; 48
		// becomes 2.0.
		survey._setAll(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getDate(5).getTime(), (double) rs.getInt(6)/24.0, rs.getInt(7), rs.getInt(8));
			
		// lock in scheduled times to the times placed by the field tech if set:
		long surveystart = getDateNotNull(rs, 10), surveyend = getDateNotNull(rs, 11);
		
		survey.setOfficeNotes(rs.getString(12));
		survey.field.tech_install = rs.getString(13);

		if(ST != null) survey.setLocation(rs.getDouble(15), rs.getDouble(14), 0);
		
		//factor in those extra fields:
		mangler.fromString(extraFields, survey);
		
		survey.field.setActualStart(surveystart, survey.field.actualStartHour);
		survey.field.setActualEnd(surveyend, survey.field.actualEndHour);
	}

	static class AllowEverythingFilter
                implements TrafficSurveyFilter
	{
		@Override
		public boolean isAllowed(TrafficSurvey survey) { return true; }
	}
	
	/**
	 * Consumes every remaining row, adding each survey the filter accepts; a null filter keeps all
	 * rows.
	 */
	private void updateFromResult(ResultSet rs, TrafficSurveyFilter filter, TrafficSurveyList result)
		throws Exception
	{
		if(filter == null) filter = new AllowEverythingFilter();
		while(rs.next())
		{
			TrafficSurvey survey = new TrafficSurvey();
			updateFromResult(rs, survey);
			
			if(filter.isAllowed(survey)) result.add(survey);
		}
	}
	
	/**
	 * A null date reads as 0, which the field info uses to mean the event has not happened.
	 */
	private long getDateNotNull(ResultSet rs, int i)
		throws SQLException
        {
            java.util.Date d = rs.getDate(i);
            if(d != null) return d.getTime();
            return 0;
        }


}
