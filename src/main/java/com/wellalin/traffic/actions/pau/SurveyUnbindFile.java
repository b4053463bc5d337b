/*
 * Works with files attached to a station, with two operations chosen by the first argument. list
 * prints the station's files as a table. unbind deletes one file by name and returns how many were
 * deleted. Both operations first look up the station by its station ID and then use that record's
 * internal ID to reach the file store. printTable is static and needs only a file list and a
 * display.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.RawFmtUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SurveyUnbindFile extends WellalinSystemCommand
{
	/**
	 * The constant names are the words accepted as the first argument, and the descriptions appear
	 * in the help.
	 */
	private enum UnbindOptions implements NameDescriptionInterface
    {
    	list("Lists files bound to a station"),
		unbind("Unbinds a file (filename) from station (stationid)")

		;

		private final String description;
		
		UnbindOptions(String description)
		{	
			this.description = description;
		}
		
    	@Override
    	public String getId() { return name(); }
    	
    	@Override
    	public String getDescription()
    	{
    		return description;
    	}
    }
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "surveyunbindfile";
		result.visibility = WellalinSystemCommand.CommandVisibility.needsupport;
		
		result.summaryInfo = "Remove a file from a station";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.returnValue = null;
		result.shouldLog = false;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// valueOf is case-sensitive and throws for any word other than list or unbind.
		UnbindOptions option = UnbindOptions.valueOf(command.getParam(0));

		String stationid = command.getParam(1);

		switch (option)
		{
		case list:
			listBoundFiles(stationid,consoleOut);
			break;
		case unbind:
			//get the filename that needs to be unbound
			String fileName = command.getParam(2);
			int countFilesRemoved = removeFileToSurvey(env.getUser(), stationid, fileName, ContentPurpose.rep);
			// The count from deleteFile becomes the command's result as a decimal string.
			return Integer.toString(countFilesRemoved);
		default:
			break;
		}
		// list returns null because its output is the table it has already printed.
		return null;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		
		out.printCommandSyntax(getCommand(), "operation,stationid,filename");
		out.printHelpParameter("option", ParamRequiredStatus.always, "",  "",UnbindOptions.values());
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID");
		out.printHelpParameter("filename", ParamRequiredStatus.depends, "File Name");
		
		out.printExample(getCommand(), "35,MyFile.xls", "Unbinds file MyFile.xls from Station 35", null);
	}


	
	private int removeFileToSurvey(User user, String stationid, String fileName, ContentPurpose contentPurpose) throws Exception 
	{
		// The station is found by its external station ID, but the file store is keyed by
		// station.getId(), so the lookup has to come first.
		TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, false);
		return getService().getPs().getPsSite().getFiles().deleteFile(user, station.getId(), fileName);
	}

	private void listBoundFiles(String stationid, MonitorDisplay consoleOut) throws Exception 
	{
		TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, false);
		// Files are listed by the station's internal ID, the same key that unbind deletes by.
		ImageObjectInfoList files = getService().getPs().getPsSite().getFiles().getFilesForSite(tms.getId());

		printTable(files, consoleOut);
	}
	
	/**
	 * Prints one table row per file, with the seven cells in the same order as the header. The
	 * date and time columns are two separate formats applied to the same getTime value, so one
	 * timestamp fills both.
	 */
	public static void printTable(List<ImageObjectInfo> files, MonitorDisplay consoleOut)
	{
		SimpleDateFormat sdf1 = RawFmtUtils.ISO8601_DATEONLY();
		SimpleDateFormat sdf2 = RawFmtUtils.ISO8601_TIMEONLY();
	    consoleOut.printHeaderRow(new String[] { "SiteID","File Name", "Description","Type","Purpose","Date","Time" } );
	    for(ImageObjectInfo info : files)
	    {
	    	Object[] row = new Object[] { info.getSiteid(), info.getContentName(), info.getDescription(), info.getDatatype(), info.getPurpose(), sdf1.format(info.getTime()), sdf2.format(info.getTime()) };
	        consoleOut.printBodyRow(row );
	    }

	    // The table is closed even when the list is empty, which leaves just the header row.
	    consoleOut.printCloseTable();
	}
}
