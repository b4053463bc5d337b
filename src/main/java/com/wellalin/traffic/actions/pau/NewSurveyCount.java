/*
 * Implements "newsurveycount". The string-parameter doPerform parses the positional arguments into
 * an NSCParams, and the second doPerform builds a waiting TrafficSurvey from them. It inserts the
 * survey through a NewSurveyCountTransaction kept in the environment's command transaction cache,
 * so repeated calls in one environment share one transaction and its group lookups. The
 * transaction resolves the project description to a job-category station group, adds the station
 * to that group and hands the survey to the survey consumer. Its close method releases the bulk
 * assignment and then the consumer. When startnow is set, a StartSurveyAt implementation is loaded
 * by class name and run only if it can be instantiated.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.HashMap;
import java.util.HashSet;

public class NewSurveyCount extends WellalinSystemCommand {

	/**
	 * Also shown in the help text. A value such as "2021/03/19" is parsed to the start of that
	 * day.
	 */
	private String dateFormat = "yyyy/MM/dd";	// When null, the start date defaults to now


	/** Parameters to pass to newSurveyCount */
	public static class NSCParams {
		public String stationid;
		/**
		 * Epoch milliseconds, either parsed from the startdate parameter or taken from the clock.
		 */
		public long startdate;
		public String counttype;
		public String projectDesc;
		/**
		 * Fractional days are allowed, so 0.5 is a 12 hour count as in the second help example.
		 */
		public double countdays;
		
		public String deviceid;
		public String fieldtech;
		public String clientsurveyid;
		/**
		 * When true, doPerform tries to start the survey straight away through the optional
		 * StartSurveyAt hook.
		 */
		public boolean startnow;
	}


	
	
	/**
	 * Implementations are created by reflection through getConstructor(), so they need a public
	 * no-argument constructor.
	 */
	public interface StartSurveyAt {
		public void execute(ScriptExecutionEnvironment env, int surveyID, String deviceID) throws Exception;
	}
	
	
	
	@Override public void printHelpUsage(User user, MonitorDisplay out) {
		// getSurveyTypes returns an empty array on failure, so help still prints, just without any
		// counttype choices.
		TrafficSurveyType[] types = getSurveyTypes(user);
		
		out.printCommandSyntax(getCommand(),
				"stationid,startdate,counttype,projectid,countdays,deviceid,fieldtech,clientsurveyid,startnow");

		out.printHelpParameter("stationid", ParamRequiredStatus.always,
				"The station to be surveyed");
		out.printHelpParameter("startdate", ParamRequiredStatus.notrequired,
				"The approximate date the count should begin in ("+ dateFormat + "). Defaults to now");
		{
			// Parallel arrays: entry i pairs a survey type id with its description.
			String[] keys = new String[types.length];
			String[] info = new String[types.length];
			for (int i=0; i<types.length; i++) {
				keys[i] = types[i].getId();
				info[i] = types[i].getDescription();
			}
			
			out.printHelpParameter("counttype", ParamRequiredStatus.always,
					"The type of count",
					keys, info);
		}
		
		out.printHelpParameter("projectid", ParamRequiredStatus.always,
				"The survey project id, which must match an existing 'survey project' station group name");
		
		out.printHelpParameter("countdays", ParamRequiredStatus.always,
				"The minimum number of days for the count (E.g. 0.5, 1, 2, 7 etc)");
		
		out.printHelpParameter("deviceid", ParamRequiredStatus.notrequired,
				"The id or bar code number of the first monitoring device used in the survey");
		
		out.printHelpParameter("fieldtech", ParamRequiredStatus.notrequired,
				"The field technician assigned to install the count");
		
		out.printHelpParameter("clientsurveyid", ParamRequiredStatus.notrequired,
				"The client's internal ID for this survey");
		
		out.printHelpParameterAsBoolean("startnow", ParamRequiredStatus.notrequired,
				"Whether to start the survey immediately",
				"Yes, start immediately",
				"No, dont start immediately");
	
		// Only five values are given here, so deviceid, fieldtech and clientsurveyid stay null and
		// startnow stays false.
		out.printExample(getCommand(),
				"116928a,2021/03/19,volume,2021_03,1",
				"Schedule a 1 day volume survey at station 116928a, commencing around about March 19 2021, and use a group called '2021_03' to track the result",
				null);
		
		out.printExample(getCommand(),
				"032h000023,2021/06/01,classsp,2021_mcc,0.5,000354",
				"Schedule a 12 hour special class survey at station 032h000023, commencing around about June 1 2021, and use a group called '2021_mcc' to track the result",
				"The monitoring device has a serial number 000354");
	}

	
	@Override protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "newsurveycount";
		result.summaryInfo = "Create a new survey count record";
		result.returnValue = "Survey Id";
		result.isLongRunning = false;
	}
	
	
	@Override protected String doPerform(PAUCommandStructure cmd,ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter)
		throws Exception {
		
		NSCParams params = new NSCParams();
		// The indexes are fixed positions 0 to 8 and must follow the order of the syntax string in
		// printHelpUsage.
		params.stationid = cmd.getParam(0);
		// The date is parsed only when a format is set and the argument is present; otherwise the
		// current time is used. A malformed date makes parse throw, and no survey is created.
		if (dateFormat != null && cmd.getParam(1, null) != null)
			params.startdate = TimeUtils.simpleDateFormat(dateFormat).parse(cmd.getParam(1)).getTime();
		else
			params.startdate = System.currentTimeMillis();
		params.counttype = cmd.getParam(2);

		params.projectDesc = cmd.getParam(3);
		params.countdays = cmd.getParamAsDouble(4);
			
		params.deviceid = cmd.getParam(5, null);
		params.fieldtech = cmd.getParam(6, null);
		params.clientsurveyid = cmd.getParam(7, null);
		// startnow defaults to false, so surveys are only scheduled unless asked otherwise.
		params.startnow = cmd.getParamAsBoolean(8, false);
	
		int surveyId = doPerform(params, env);
		
		return Integer.toString(surveyId);
	}
	
	
	protected int doPerform(NSCParams params, ScriptExecutionEnvironment env) throws Exception {
		
		TrafficSurvey survey = new TrafficSurvey();
		// The survey starts with id -1 and the waiting status. The id this method returns is read
		// back from the survey inside insert.
		survey._setAll(-1, params.stationid, params.counttype, null, params.startdate, params.countdays, TrafficSurveyStatus.STATUS_WAITING.getStatusId(), -1);
		// The device goes in slot 0, the same slot insert reads when it assigns the station to the
		// group.
		survey.field.setDeviceId(0, params.deviceid);
		survey.field.tech_install = params.fieldtech;
		if (params.clientsurveyid != null)
			survey.setClientSurveyId(params.clientsurveyid);

		// The cached transaction is looked up by this command. The first call creates one and
		// registers it, so later calls in the same environment reuse its consumer, bulk assignment
		// and group caches.
		NewSurveyCountTransaction commandItem = (NewSurveyCountTransaction) env.getCommandTxnCacheItem(this);
		if (commandItem == null) {
			commandItem = new NewSurveyCountTransaction(this, env.getUser());
			env.addToCommandTxnCache(commandItem);
		}
		int surveyID = commandItem.insert(survey, params.projectDesc);
		
		
		if (params.startnow) {
			// Any Throwable, including a missing class, leaves surveyStartAt null. The start is
			// then skipped silently, but the survey already inserted above remains.
			StartSurveyAt surveyStartAt = null;
			try {
				// Only exists in certain deployment
				surveyStartAt = (StartSurveyAt) Class.forName("com.wellalin.traffic.mobilesurveys.pau.MobileSurveysStartSurveyNow").getConstructor().newInstance();	
			} catch (Throwable e) {
				// if class is not available
			}
			if (surveyStartAt != null) {
				surveyStartAt.execute(env, surveyID, params.deviceid);
			}
		}
		
		
		return surveyID;
	}
	
	
	/**
	 * Errors from the survey schedule are swallowed and turned into an empty array.
	 */
	private TrafficSurveyType[] getSurveyTypes(User user) {
		try {
			return super.getService().getPs().getPsSurveySchedule().getSurveyTypes(user);
		} catch (Exception ex) {
			return new TrafficSurveyType[0];
		}
	}
	
	
	/**
	 * Holds the survey consumer and bulk group assignment opened in its constructor until close,
	 * plus the results of group lookups for this transaction.
	 */
	static class NewSurveyCountTransaction implements ScriptExecutionEnvironment.CommandTxnCacheItem {
		private NewSurveyCount nsc;
		private User user;
		private VehicleFilter surveyConsumer;
		
		/**
		 * Keyed by the upper-cased description, so "2021_mcc" and "2021_MCC" share one entry once
		 * the group has been found.
		 */
		private HashMap<String, SiteGroup> stationGroupsByDesc = new HashMap<String, SiteGroup>();
		/**
		 * Descriptions whose lookup failed are stored as given, not upper-cased. A repeat of the
		 * same string is refused here without another lookup.
		 */
		private HashSet<String> stationGroupsThatDontExist = new HashSet<String>();
		
		private PsSiteGroup.StationStationGroupAssignment psAddRemove;
		
		public NewSurveyCountTransaction(NewSurveyCount nsc, User user) throws Exception {
			this.nsc = nsc;
			this.user = user;
			this.surveyConsumer = nsc.getService().getPs().getPsSurveySchedule().getSurveyConsumer(user);
			this.psAddRemove = nsc.getService().getPs().getPsSitegroup().newBulkAssignment(user, true, false);
		}
		
		/**
		 * Resolves the group once per description, stamps the group name on the survey, assigns
		 * the station to the group and then passes the survey to the consumer.
		 */
		public int insert(TrafficSurvey survey, String stationGroupDesc) throws Exception {
			SiteGroup sg = stationGroupsByDesc.get(stationGroupDesc.toUpperCase());
			if (sg == null) {
				boolean doesNotExist = stationGroupsThatDontExist.contains(stationGroupDesc);
				if (doesNotExist)
					nsc.throwException("Job not available", stationGroupDesc);
				
				try {
					sg = nsc.getService().getPs().getPsSitegroup().getSiteGroupByDescription(stationGroupDesc);
					// An exception raised in this block, from the lookup or from throwException
					// for a non-job group, is caught below. The description is recorded as missing
					// and the exception is rethrown.
					if (sg.getCategory() != StationGroupCategory.job) {
						nsc.throwException("Station group is not a "+StationGroupCategory.job.getDescription(), stationGroupDesc);
					}
					stationGroupsByDesc.put(stationGroupDesc.toUpperCase(), sg);
				} catch (Exception ex) {
					stationGroupsThatDontExist.add(stationGroupDesc);
					throw ex;
				}
			}
			
			// The survey's project id is the group's name, not the description the caller passed.
			survey.setProjectId(sg.getName());
			TrafficMonitoringStation station = nsc.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), false);
			// A failure to add the station to the group is ignored, so the survey is still
			// consumed.
			try {
				// Add new station to the job
				// the deviceid must be assigned to the station otherwise we get an error when we drop the sg in web client
				psAddRemove.addStationToGroup(station.getId(), survey.getProjectId(), survey.field.getDeviceId(0));
			} catch (Exception e) {} //ignore addition failure

			
			// The id returned is read from the survey after consumeOther, not before.
			this.surveyConsumer.consumeOther(survey);
			return survey.getSurveyId();
		}

		/**
		 * Releases the bulk assignment first and then the consumer, both opened in the
		 * constructor.
		 */
		@Override public void close(ScriptExecutionEnvironment.CommandTxnErrorHandler env) throws Exception {
			psAddRemove.close();
			this.surveyConsumer.close();
		}

		/**
		 * Ties this cache item to the NewSurveyCount instance that created it.
		 */
		@Override public WellalinSystemCommand getCommand() {
			return nsc;
		}
	}

}
