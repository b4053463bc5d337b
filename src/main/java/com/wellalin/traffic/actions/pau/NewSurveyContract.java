/*
 * Implements the "newsurveyproject" command. doPerform reads positional parameters in a fixed
 * order, fills in defaults for the year, count granularity and survey start date, and passes
 * everything to a new _SurveyNewProject's newContract, returning the created project's id as the
 * command result. printHelpUsage describes the same parameter order. It lists the data source
 * templates from the service's customization factory and the allowed values for granularity,
 * survey data type and survey duration.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._SurveyNewProject;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyProjectCountTimeGranularity;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.SimpleDateFormat;
import java.util.List;

public class NewSurveyContract extends WellalinSystemCommand {
	/**
	 * Fallback duration in hours, passed to FieldDurationInfo with the surveyduration parameter
	 * and quoted as the default in the help text.
	 */
	private int DEFAULT_DURATION_HRS = 48;
	
	/**
	 * The framework prints the returned project id when the command completes.
	 */
	@Override public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "newsurveyproject";
		result.summaryInfo = "Creates records for a new short term survey project";
		result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Project Id";
	}
	
	
	@Override protected String doPerform(
			com.wellalin.traffic.actions.pau.PAUCommandStructure cmd,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// paramIndex is post-incremented on every read, so each getParam takes the next positional
		// argument. Adding or removing a read shifts every later parameter, so this sequence must
		// stay aligned with the syntax string in printHelpUsage. The second and third contract ids
		// are always null here.
		int paramIndex = 0;
		String contractId1 = cmd.getParam(paramIndex++);			// FIXME: Nothing for these two
		String contractId2 = null;
		String contractId3 = null;
		
		String contractDescription = cmd.getParam(paramIndex++);	// FIXME: Not validated ? Must have something at the client end that looks like a contract ??
		String surveyteam = cmd.getParam(paramIndex++);			// FIXME: Not validated ?
		String clientID = cmd.getParam(paramIndex++);			// FIXME: Not validated ?
		// A missing or zero year becomes the current year. For example "0" and an absent value
		// both resolve through TimeUtils.currentYear().
		int year = cmd.getParam(paramIndex++, 0);					// "2017" (default 0=current year)
		if (year == 0)
			year = TimeUtils.currentYear();
		String dsTemplate = cmd.getParam(paramIndex++);
		String templateParam = cmd.getParam(paramIndex++, "");		// user defined parameter for the data source template
		// An absent granularity falls back to the name of normalhourly before decoding, which
		// matches the "Default is hourly" help text.
		TrafficSurveyProjectCountTimeGranularity ctg = TrafficSurveyProjectCountTimeGranularity.decode(cmd.getParam(paramIndex++, TrafficSurveyProjectCountTimeGranularity.normalhourly.name()));
		String contractPurpose = cmd.getParam(paramIndex++, null);
		TrafficSurveyType surveydatatype = TrafficSurveyType.fromID(cmd.getParam(paramIndex++, null));
		// Reads the surveyduration parameter, which the help describes as hours or one of the
		// TrafficSurveyFieldRetrieveTimeComputer options, with DEFAULT_DURATION_HRS supplied
		// alongside it.
		_SurveyNewProject.FieldDurationInfo fieldDuration = new _SurveyNewProject.FieldDurationInfo(cmd.getParam(paramIndex++), DEFAULT_DURATION_HRS);
		
		_SurveyNewProject np = new _SurveyNewProject();
		
		// All three optional dates share this formatter, so they must be given as e.g. 2017-03-01.
		SimpleDateFormat sdfISO8601 = TimeUtils.simpleDateFormat("yyyy-MM-dd");		// YYYY-MM-DD format
			
		long surveystartafter = np.convertDate(cmd.getParam(paramIndex++, null), sdfISO8601);
		// A converted value of 0 is treated as "no start date" and replaced with 1 January of the
		// chosen year. Months are zero-based, so year 2017 gives 2017-01-01.
		if (surveystartafter == 0) {
			surveystartafter = TimeUtils.newCalendar(year, 0 /*jan*/ , 1).getTimeInMillis();
		}
		
		// Unlike the start date, the finish-before and due-by values get no fallback and go to
		// newContract exactly as converted.
		long surveyfinishbefore = np.convertDate(cmd.getParam(paramIndex++, null), sdfISO8601);
		long surveydueby = np.convertDate(cmd.getParam(paramIndex++, null), sdfISO8601);
		
		// The acting user comes from the script environment, not from a parameter.
		TrafficSurveyProject tsp = np.newContract(env.getUser(),
				contractId1, contractId2, contractId3, surveyteam,
				contractDescription,
				dsTemplate, clientID, contractPurpose, surveydatatype,
				templateParam, ctg,
				fieldDuration, surveystartafter, surveyfinishbefore, surveydueby);

		return tsp.getSurveyProjectId();
	}
	
	
	@Override public void printHelpUsage(User user, MonitorDisplay out) {
		out.println("These options match the fields on the New Survey Project screen");
		out.printCommandSyntax(getCommand(),
				"projectid,description,surveyteam,client,year,dstemplate,templateparam,counttimegranularity,"
				+ "contractpurpose,surveydatatype,surveyduration,surveystartafter,surveyfinishbefore,surveydueby"
		);
		
		out.printHelpParameter("projectid", ParamRequiredStatus.always,
				"The client's identifier for the project. This must be unique.");
		out.printHelpParameter("description", ParamRequiredStatus.always,
				"The description of the project");
		out.printHelpParameter("surveyteam", ParamRequiredStatus.always,
				"The description of a user group that acts as the survey contractor. You can look this up with the User Manager.");
		out.printHelpParameter("client", ParamRequiredStatus.notrequired,
				"The name or ID of the client requesting data");
			{
				out.printHelpParameter("year", ParamRequiredStatus.always,
						"The year of the survey. Entering 0 tells Traffic Server to use the current year");
			}
			
			
		// Data source template info
			List<Datasource_Template> dsTemplates = super.getService().getApplicationCustomizationFactory().getCustomDatasourceTemplates();
			// keys and info are parallel arrays with one slot per template. Slot i pairs the
			// template id with its description and source folder pattern.
			String[] keys = new String[dsTemplates.size()];
			String[] info = new String[dsTemplates.size()];
			for (int i=0; i<dsTemplates.size(); i++) {
				Datasource_Template dst = dsTemplates.get(i);
				keys[i] = dst.getId();
				info[i] = "("+dst.getDescription()+")  source folder pattern: "+dst.datasourceFolderPattern;
			}
	
		out.printHelpParameter("dstemplate", ParamRequiredStatus.notrequired,
				"The data source template", keys, info);
		out.printHelpParameter("templateparam", ParamRequiredStatus.notrequired,
				"A user defined parameter used in the template source folder pattern");
		
		
		{
				out.printHelpParameter("counttimegranularity", ParamRequiredStatus.notrequired,
						"The type of project to construct. Default is hourly",
						null, TrafficSurveyProjectCountTimeGranularity.values());
		}
		
		out.printHelpParameter("contractpurpose", ParamRequiredStatus.notrequired,
				"An explanation of the contract");
		{
				out.printHelpParameter("surveydatatype", ParamRequiredStatus.notrequired,
						"One of the survey data types",
						null, TrafficSurveyType.values() );
		}
		
			{
				out.printHelpParameter("surveyduration", ParamRequiredStatus.notrequired,
						"Duration of the survey in hours OR one of the options shown. Default is "+DEFAULT_DURATION_HRS ,
						null, TrafficSurveyFieldRetrieveTimeComputer.values() );
			}
		
		// The three date descriptions are looked up through LanguageLabel for the requesting user
		// rather than written inline.
		out.printHelpParameter("surveystartafter",ParamRequiredStatus.notrequired,  LanguageLabel.getMessage(2212, user) );		// YYYY-MM-DD format
		out.printHelpParameter("surveyfinishbefore", ParamRequiredStatus.notrequired, LanguageLabel.getMessage(2213, user) );	// YYYY-MM-DD format
		out.printHelpParameter("surveydueby", ParamRequiredStatus.notrequired, LanguageLabel.getMessage(2214, user) );		// YYYY-MM-DD format
			

		// In this example the client, dstemplate and templateparam fields are blank, and
		// surveyduration 168 hours is 168 / 24 = 7 days, which is the "7 day" in the description.
		out.printExample(getCommand(),
				"stc2014,2014 Short Term Class,Field Techs, ,2014, , ,normalhourly,"
				+ "Data collected by internal team statewide in 2014,class,168",
				"Creates a 7 day class count and assigns to the 'Field Techs' group"
				, "Does not create a datasource");
	}


	
}
