package com.wellalin.traffic.actions.pau;

import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Takes 2 stations and adds the rules together. The result is 
 * stored in 3rd station
 */
public class TimeFilterAddition extends WellalinSystemCommand
{

	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command="add2timefilters";
		result.visibility=CommandVisibility.needsupport;
		result.summaryInfo="Combine the rules of a time filter at two stations and put the result into a third";
		result.isLongRunning=true;
		result.printResultOnCompletion=CompletionPrintOperation.printreturnvalue;
		result.returnValue="Rules updated";
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception
	{
		// get optional param
		MergingOperation m=MergingOperation.joindesc;
		// A missing or unrecognised seventh parameter leaves the default joindesc in place, since
		// valueOf throws on null or unknown names and the exception is swallowed.
		try	{m=MergingOperation.valueOf(command.getParam(6));}
		catch (Exception ex){}
		
		int rulesUpdated=0;
		OperationParamObjects result=new OperationParamObjects();
		
		try
		{
			rulesUpdated=doPerform(
					env.getUser(),
					command.getParam(0),
					command.getParam(1),
					command.getParam(2),
					command.getParam(3),
					command.getParamAsInt(4),
					command.getParam(5,0)-1, // 0 means whole year, which becomes -1
					m,
					result);
		}
		catch (Exception ex) {handleError(result,ex,env.getUser(),consoleOut);}
		
		return Integer.toString(rulesUpdated);
	}

	/**
	 * Reports a failure from doPerform. The fields of params are filled in order, so the first
	 * null field shows which step failed. Every branch prints the same header.
	 */
	private void handleError(OperationParamObjects params,Exception ex,User user,MonitorDisplay out) 
	{
		WebMessageInfo info=WimnetWebHelper.getExceptionHandler().interpret(ex,user);
		
		if (params.s1==null)
		{
			// could not find left station
			out.printError(info.getHeader());
			return;
		}
		
		if (params.s2==null)
		{
			// could not find right station
			out.printError(info.getHeader());
			return;
		}
		
		if (params.sr==null)
		{
			// could not find result station
			out.printError(info.getHeader());
			return;
		}
		
		if (params.filterGroup==null)
		{
			// could not get time filter group
			out.printError(info.getHeader());
			return;
		}
		
		if (params.s1Data==null)
		{
			// could not get time filter data from left station
			out.printError(info.getHeader());
			return;
		}
		
		if (params.s2Data==null)
		{
			// could not get time filter data from right station
			out.printError(info.getHeader());
			return;
		}
		
		if (params.existing==null)
		{
			// could not get time filter data from result station
			out.printError(info.getHeader());
			return;
		}
		
		// failure while combining or storing the rules
		out.printError(info.getHeader());
	}
	
	/**
	 * Fills params step by step so handleError can tell how far it got. A missing station or group
	 * fails on its dereference, so the later fields stay null. Returns the number of rules taken
	 * from s1 and s2 inside the boundary.
	 */
	private int doPerform(User user,String tfdesc,String s1Id,String s2Id,String stationid,int year,int month,MergingOperation mergeOperation,OperationParamObjects params) throws Exception
	{
		params.tb=new TimeBoundary(year,month);

		params.s1=super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,s1Id,false);
		params.s2=super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,s2Id,false);
		params.sr=super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,stationid,false);
		PsTimeFilters ps=super.getService().getPs().getPsTimeFilters();
		params.filterGroup=ps.getGroupByDescription(tfdesc);
		params.s1Data=ps.getByNameAndObjectId(params.filterGroup.getName(),Integer.toString(params.s1.getId()),params.filterGroup.getLevel());
		params.s2Data=ps.getByNameAndObjectId(params.filterGroup.getName(),Integer.toString(params.s2.getId()),params.filterGroup.getLevel());
		params.existing=ps.getByNameAndObjectId(params.filterGroup.getName(),Integer.toString(params.sr.getId()),params.filterGroup.getLevel());
		
		// The result station has no time filter yet, so a fresh one tied to sr is made to receive
		// the rules.
		if (params.existing==null)
		{
			// s3 does not have any TF, so need to create a new one to store the combinations
			params.existing=new TimeFilter(params.filterGroup);
			params.existing.setObjectId(params.sr.getId());
		}
		else
		{
			// s3 has some TF rules. Remove any rules inside the time boundary of the input crit.
			// The rules are outside the boundary are preserved. We leave out rules from the left
			// and right TF datasets if they are outside this boundary.
			params.tb.clearRules(params.existing);
		}
		
		// take all the rule updates on s1 and add them to s3
		int result=0;
		// The s1 rules are copied without any merge check; only the s2 rules are compared against
		// what is already in the result.
		if (params.s1Data!=null)
		{
			for (int i=0; i < params.s1Data.size(); i++)
			{
				TimeFilterRule tfr=params.s1Data.get(i);
				if (params.tb.isInside(tfr))
				{
					params.existing.add(tfr);
					result++;
				}
			}
		}
		
		// take all rule updates on s2 and add them to s3
		if (params.s2Data!=null)
		{
			for (int i=0; i < params.s2Data.size(); i++)
			{
				TimeFilterRule tfr=params.s2Data.get(i);
				if (params.tb.isInside(tfr))
				{
					// A rule already starting at this s2 rule's start time is merged rather than
					// duplicated. It may have come from s1 or have survived clearRules.
					TimeFilterRule existingRule=params.existing.insideRule(tfr.getStarting());
					if (existingRule!=null)		{mergeDay(existingRule,tfr,mergeOperation);}
					else						{params.existing.add(tfr);}
					// Merged rules are counted too, so the result counts rules taken from s1 and
					// s2 rather than rules added.
					result++;
				}
			}
		}
		
		// overwrite the rules in s3
		ps.update(user, params.filterGroup.getName(), params.existing, params.tb.getFrom(), params.tb.getTo(), Integer.toString(params.sr.getId()));
		
		return result;
	}
	
	/**
	 * useleft falls to default and leaves the existing rule unchanged.
	 */
	private void mergeDay(TimeFilterRule left_result,TimeFilterRule right,MergingOperation mergeOperation)
	{
		// update the existing time filter rule with the new data
		switch (mergeOperation)
		{
			case useright:
				left_result.setDescription(right.getDescription());
				break;
			case joindesc:
				left_result.addDescription(right.getDescription());
				break;
			default:
		}
	}

	@Override
	public void printHelpUsage(User user,MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(),"tfdesc,s1,s2,stationid,year,month");
		out.printHelpParameter("tfdesc",ParamRequiredStatus.always,"Time filter to work with");
		out.printHelpParameter("s1",ParamRequiredStatus.always,"Station ID having left time filter data");
		out.printHelpParameter("s2",ParamRequiredStatus.always,"Station ID having right time filter data");
		out.printHelpParameter("stationid",ParamRequiredStatus.always,"The station to store the result of the addition");
		out.printHelpParameter("year",ParamRequiredStatus.always,"The year to operate on");
		out.printHelpParameter("month",ParamRequiredStatus.notrequired,"The month to operate on");
		out.printExample(getCommand()+" mytimefilter,123left,123right,123,2011","Adds rules from time filter 'mytimefilter' in all of 2011 at station '123left' and station '123right' and puts the result into station '123'",null);
		out.printExample(getCommand()+" Volume,921,922,920022,2011,5","Adds rules from time filter 'Volume' in May 2011 at station '921' and station '922' and puts the result into station '920022'",null);
	}
	
	/**
	 * A half-open span [from, to) of whole months or a whole year. A null from means no lower
	 * bound.
	 */
	class TimeBoundary
	{
		private Date from,to;
		
		public TimeBoundary(int year,int month)
		{
			// A year of 0 or less means the whole time horizon, and month is then ignored.
			if (year > 0)
			{
				// operating on 1 or more whole months - the starting and ending times
				// of the period is easily determined
				if (month < 0)
				{
					from=TimeUtils.newCalendar(year,0,1).getTime();
					to=TimeUtils.newCalendar(year+1,0,1).getTime();
				}
				else
				{
					from=TimeUtils.newCalendar(year,month,1).getTime();
					GregorianCalendar gcTo=TimeUtils.newCalendar(year,month,1);
					// Adding one month gives an exclusive end. For example, month 11 (December) of
					// 2011 ends at 2012-01-01.
					gcTo.add(GregorianCalendar.MONTH,1);
					to=gcTo.getTime();
				}
			}
			else
			{
				// operating on whole time horizon - specify upper bound only
				to=TimeUtils.newCalendar(3000,0,1).getTime();
			}
		}
	
		public boolean isInside(TimeFilterRule tfr)
		{
			// With no lower bound every rule counts as inside, including rules starting at or
			// after the year-3000 upper bound.
			if (from==null) {return true;} // no from time means all time - so all time filter rule datetimes are inside the time interval
			return (tfr.getStarting() >= from.getTime() && tfr.getStarting() < to.getTime());
		}
		
		public void clearRules(TimeFilter existing)
		{
			// With no lower bound the epoch-0 stand-in from getFrom is used, matching the span
			// that is written back.
			existing.deleteStartingBetween(getFrom().getTime(),to.getTime());
		}

		public Date getFrom()
		{
			// Epoch 0 stands in as the lower bound when from is null.
			return (from != null ? from : new Date(0));
		}

		public Date getTo()
		{
			return to;
		}
	}
	
	/**
	 * Determines what to do when we find a rule on a day in station B that also exists in station A
	 */
	public enum MergingOperation
	{
		/**
		 * Keep the original rule in station A and do not copy the rule in station B into station A
		 */
		useleft,
		
		/**
		 * Keep the rule from station B and overwrite whatever was in station A
		 */
		useright,
		
		/**
		 * Append the description of the rule in station B after the rule in station A
		 */
		joindesc
	};
	
	class OperationParamObjects
	{
		TimeBoundary tb;
		TrafficMonitoringStation s1,s2,sr;
		TimeFilterGroup filterGroup;
		TimeFilter s1Data,s2Data,existing;
	}
}
