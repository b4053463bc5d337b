/*
 * Saves or deletes a stored ad-hoc report definition through static AdHocReportStoredQuery calls
 * and returns the id from that call as text. When the first parameter is the literal REMOVE, the
 * second parameter is the description of the report to delete. Otherwise the four parameters are
 * station keys, publication keys, grouping and report name.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.tagext.laf.AdHocReportStoredQuery;

/**
 * Interface to the AdHocReportStoredQuery
 */
public class StoreAdHocReportDefinition extends WellalinSystemCommand
{
	protected void initInfo( WellalinSystemCommandInfo result  )
	{
		result.since = 73;
        result.shouldLog = false;
		result.command = "storeadhocreportdef";
		result.summaryInfo = "Store an Ad-Hoc report definition";	
		result.isLongRunning = false;
		result.visibility = CommandVisibility.experimental;
		result.printResultOnCompletion = CompletionPrintOperation.printok;	
	}

	protected String doPerform
	(
		PAUCommandStructure        pc, 
        ScriptExecutionEnvironment see, 
		MonitorDisplay consoleOut, 
		WimnetProgressMeter m
	)
	throws Exception
	{
		String firstParam = pc.getParam( 0 );

        // Both branches overwrite this value, so -1 is never returned from here.
        long id = -1;
        // The match is exact and case-sensitive, so "remove" would be saved as a report whose
        // station keys are "remove".
        if ( firstParam.equals( "REMOVE") )
        {
            id = AdHocReportStoredQuery.removeReportByDesc( pc.getParam(1) );
        }
        else
        {
            // The argument order differs from the command order: report name (parameter 3) comes
            // first, then station keys, publication keys and grouping.
            id = AdHocReportStoredQuery.saveAsNewQuery
		    (
                see.getUser(),
			    pc.getParam(3),
			    firstParam,
                pc.getParam(1),
                pc.getParam(2)
		    );
        }
		
        return Long.toString( id );
	}
	
	public void printHelpUsage( 
		User user, 
		MonitorDisplay out )
	{
		out.printCommandSyntax( getCommand(), "stationkeys,pubkeys,grouping,reportname" );

		out.printHelpParameter
		( 
			"stationkeys", 
			ParamRequiredStatus.always, 
			"The list of keys representing station fields" 
		);

		out.printHelpParameter
		( 
			"pubkeys", 
			ParamRequiredStatus.always, 
			"The list of publication keys" 
		);

		out.printHelpParameter
		( 
			"grouping", 
			ParamRequiredStatus.always, 
			"The method grouping results" 
		);

		out.printHelpParameter
		( 
			"reportname", 
			ParamRequiredStatus.always, 
			"A unique name to identify this report" 
		);
		
		// Semicolons separate keys inside one parameter, while commas separate the parameters
		// themselves.
		out.printExample(
			getCommand()
			+ " loggerId;road;routealtid;city;desc"
			+ ",aadt;aadtclsmc;aadtclsst;aadtd1;aadtd3;aadtd5;volpctcls09"
			+ ",route,First saved report"
			, "Saves a new report"
			, "Report is grouped by route" );
        
        out.printExample(
			getCommand()
			+ " REMOVE,First saved report"
			, "Removes a report"
			, null );
    }

}
