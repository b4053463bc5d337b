/*
 * Records a run of yearly values of one statistic for one station, starting at a given year.
 * doPerform parses positional parameters into AddPubRangeParams and fetches an AddPub.AddPubTxn
 * from the environment's command cache. A txn is created only when none is cached, and its station
 * publication job is started only once. Each year that has a value is then added as a station
 * record through that txn. Only the 'station' reference type adds records; any other type returns
 * "ok" without doing so.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.tagext.LanguageLabel;

public class AddPubRange extends WellalinSystemCommand
{

	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addpubrange";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Add a range of annual statistics";
		result.returnValue = null;
		result.since  = 63;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		
	}

	class AddPubRangeParams
	{
		AddPub.RefIDType stationOrLocId = AddPub.RefIDType.station;
		String refID;
		String property;
		AnnualPublicationAccuracy accuracy = AnnualPublicationAccuracy.Good;
		int startingYear;
		int endingYear;
		/**
		 * Slot 0 is startingYear, so at most 100 consecutive years can be held; a null slot means
		 * no value for that year.
		 */
		final Double valuesAll[] = new Double[100]; 
		
		Double getValueAtYear(int year)
		{
			return valuesAll[year - startingYear];
		}
		
		boolean startNewJobOrUseUserJob = false;
		boolean addToReviewGroup = false;
		String jobKey = null;
		String groupName = null;
		String comment = null;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		final AddPubRangeParams params = new AddPubRange.AddPubRangeParams();
		// An unknown or missing reference type is ignored and the default 'station' is kept.
		try{params.stationOrLocId = AddPub.RefIDType.valueOf(command.getParam(0));}catch(Exception e){}
		params.refID = command.getParam(1);
		params.property = command.getParam(2);
		// The parameter is used as an index into AnnualPublicationAccuracy.values(); an index out
		// of range or an unparseable value leaves accuracy at Good.
		try{params.accuracy = AnnualPublicationAccuracy.values()[command.getParam(3, params.accuracy.getIndex())];}catch(Exception e){}
		params.addToReviewGroup = command.getParamAsBoolean(4, params.addToReviewGroup);
		if(params.addToReviewGroup)
		{
			params.groupName = super.getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Review();
		}
		params.startingYear = command.getParamAsInt(5);
		// Starting one below startingYear makes the year loop run zero times when no value parses.
		params.endingYear = params.startingYear - 1;
		final int START_VALUE_PARAMS = 6;
		// endingYear moves only on a value that parses, so blanks become gaps. For the help
		// example "2003,7320,7500, ,7400", parameters 6, 7 and 9 fill 2003, 2004 and 2006,
		// parameter 8 fails, and endingYear is 2006. Values past the hundredth cannot be stored;
		// the catch drops them, and they do not extend endingYear.
		for(int p = START_VALUE_PARAMS; p < command.numberOfParams(); p++)
		{
			try
			{
				params.valuesAll[p-START_VALUE_PARAMS] = command.getParamAsDouble(p);
				params.endingYear = params.startingYear + p - 6;
			}
			catch(Exception e){}
		}
		// The job key depends only on the user name, so every run by the same user uses the same
		// key.
		params.jobKey = "pau_" + env.getUser().getName();
		
		// The txn is shared by later runs in the same environment. Its locked year and review
		// group are taken from the run that created it, so a later run's addtoreview flag does not
		// change the group.
		AddPub.AddPubTxn txn = (AddPub.AddPubTxn) env.getCommandTxnCacheItem(this);
		if(txn==null)
		{
			final int lockedYear = super.getService().getConfiguration().getProgramOptions().getLockedDataYear();
			txn = new AddPub.AddPubTxn(this, env.getUser(), lockedYear, params.groupName, AddPubRange.class.getSimpleName().toLowerCase());
			env.addToCommandTxnCache(txn);
		}

		switch(params.stationOrLocId)
		{
		case station:
		{
			if(txn.stationPubFilter==null)
			{
				// The job is started once per txn with overwrite treatment, so values for an
				// existing station, year and key are replaced.
				txn.stationPubFilter = super.getService().getPs().getPsPublications().startJob(env.getUser(), params.jobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
			}
			for(int year = params.startingYear; year < (params.endingYear+1); year++)
			{
				final Double value = params.getValueAtYear(year);
				if(value!=null)
				{
					txn.addStationRecord(params.refID, -1, year, params.property, value, params.comment,params.accuracy);						
				}
			}
			break;
		}
		default:
			break;
		}
			
		return "ok";
	}

	@Override
	public void printHelpUsage(User u, MonitorDisplay d)
	{
		d.printCommandSyntax(getCommand(), "refidtype,refid,key,accuracyid,addtoreview,firstyear,value1,value2,value3...");
		d.printHelpParameter("refidtype", ParamRequiredStatus.always, "A flag indicating what the refid is. This must be set to 'station'.");
		d.printHelpParameter("refid", ParamRequiredStatus.always, "Reference identifier that matches a station ID");
		d.printHelpParameter("key", ParamRequiredStatus.always, "One of the annual statistic keys, Eg 'aadt'");
		d.printHelpParameter("accuracyid",ParamRequiredStatus.notrequired, "An optional accuracy rating id");
		final String review_group = LanguageLabel.getMessage(1713, u);
		d.printHelpParameterAsBoolean("addtoreview", ParamRequiredStatus.notrequired, "A boolean flag indicating whether to add to '" + review_group +"'. This must have been set in " + LanguageLabel.getMessage(50, u), "Add station to " + review_group, "Do not add station to " + review_group);
		d.printHelpParameter("firstyear", ParamRequiredStatus.always,"Year corresponding the first statistic. All other statistics sequentially increase from this year");
		d.printHelpParameter("value1", ParamRequiredStatus.always,"The value of the first statistic");
		d.printHelpParameter("value2", ParamRequiredStatus.always,"The value of the second statistic, etc ...");
		
		d.printExample(getCommand() + " station,101101,aadt,"+AnnualPublicationAccuracy.Good.getIndex()+",true,2003,7320,7500, ,7400", "Sets the 'aadt' statistic at station '101101' in 2003, 2004 and 2006",
				"Also sets its accuracy to '" + AnnualPublicationAccuracy.Good + "' and adds it to the " + LanguageLabel.getMessage(1713, u));
		d.printWarning("You cannot edit data in a year that has been 'locked'. See " + LanguageLabel.getMessage(50, u) + " for more information");
	}
}
