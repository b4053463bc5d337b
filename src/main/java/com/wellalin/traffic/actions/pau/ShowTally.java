/*
 * Implements the showtally console command, which finds one vehicle tally record by location id
 * and tally id. It either deletes the record or prints it together with the data file it was
 * imported from. doPerform parses the two ids, checks for the optional delete switch and takes one
 * of the two paths. The formatters below render tallies and files with the two date patterns built
 * in the constructor; toString(TrafficDataFile) is public and ShowVehicle also uses it to print a
 * vehicle's source file.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.WimnetTally;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowTally extends WellalinSystemCommand
{
	/**
	 * Used both as the name passed to hasParam and in the help syntax.
	 */
	private String SWITCH_REMOVE = "delete";
	
	/**
	 * sdf formats full timestamps for file fields and sdf2 formats tally days only; both are
	 * created in the constructor through TimeUtils.
	 */
	private SimpleDateFormat sdf = null;
	private SimpleDateFormat sdf2 = null;
	
	public ShowTally()
	{
		sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf2 = TimeUtils.simpleDateFormat("yyyy/MM/dd");
	}
	
	public void initInfo(WellalinSystemCommandInfo result)
	{
    	result.command = "showtally";
    	result.summaryInfo = "Finds and optionally removes a tally record";
    	result.isLongRunning = false;
    	result.shouldLog = true;
    	result.returnValue = null;
    	result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "loc_id,tally_id[," + SWITCH_REMOVE + "]");
		out.printHelpParameter("loc_id", ParamRequiredStatus.always, "Location identifier");
		out.printHelpParameter("tally_id", ParamRequiredStatus.always, "Tally identifier");
		out.printHelpParameter(SWITCH_REMOVE, ParamRequiredStatus.notrequired, "An optional true/false switch that will delete the tally record");
	}	
	
	@Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
    {
        // Position 0 is the location id and position 1 the tally id; both are required.
        int  locid = command.getParamAsInt(0);
        long id = command.getParamAsLong(1);
        
        boolean shouldDelete = command.hasParam(SWITCH_REMOVE, 2);
        if (shouldDelete)
        {
        	// Passes the tally id as both the lower and the upper id argument, together with the
        	// calling user; this path prints nothing and returns null.
        	getService().getPs().getPsVehicleTallies().deleteTalliesById(env.getUser(), locid, id, id);
        }
        else
        {
	        WimnetTally result = getService().getPs().getPsVehicleTallies().getTally(locid, id);
	        if (result != null)
	        {
	        	out.println("TALLY: " + toString(result));
	        	// File lookup errors are swallowed, so they print the same No file found line as a
	        	// missing file.
	        	TrafficDataFile file = null;
	        	try
	        	{
		        	file = getService().getPs().getPsFileControl().getImportFileFromTally(locid, id); 
	        	}
	        	catch (Exception ex)
	        	{
	        	}
	        	if (file != null)
	        		out.println(" FILE: " + toString(file));
	        	else
	        		out.println(" FILE: No file found [" + locid + ":" + id + "]");
	        	// The command result is the tally time, in milliseconds since the epoch, as text;
	        	// the not-found and delete paths return null.
	        	return Long.toString(result.getTime());
	        }
	        out.println("TALLY RECORD: Tally not found [" + locid + ":"+ id + "]");
        }
        return null;
    }
    
	/**
	 * The day field goes through sdf2, so only the calendar date of the tally time appears; hour
	 * and period (in minutes) come from their own fields.
	 */
	public String toString(WimnetTally value) throws Exception
	{
		StringBuffer result = new StringBuffer();
		result.append("id=");
		result.append(value.getId());
		result.append(" day=");
		result.append(sdf2.format(new Date(value.getTime())));
		result.append(" hour=");
		result.append(value.getHour());
		result.append(" period=");
		result.append(value.getDurationMins());
		result.append(" num=");
		result.append(value.getVehCount());
		return result.toString();
	}
	
	/**
	 * Prints files as a nine-column table; the header order must match the order in which printRow
	 * fills values.
	 */
	public void printFilesAsTable(TrafficDataFileList files, MonitorDisplay out)
	{
		out.printHeaderRow(new String[] {
				"File","First Time","Last Time", "Vehicles", "Hours", "ADT", "Datasource", "File Id", "Import Time"
		});
		
		for (int i = 0; i < files.size(); i++)
		{
			TrafficDataFile tdf = files.getFile(i);
			printRow(tdf, out);
		}
		out.printCloseTable();
	}

	public void printRow(TrafficDataFile file, MonitorDisplay out)
	{
		// Fixed at nine slots, one per header column in printFilesAsTable; adding a column means
		// changing both.
		Object[] values = new Object[9];
		int i = 0;
		values[i++] = file.getName();
		values[i++] = formatTime(file.getFirstTime());
		values[i++] = formatTime(file.getLastTime());
		values[i++] = file.getVehiclesInFile();
		values[i++] = file.getHoursInFile();
		values[i++] = file.getADT();
		values[i++] = file.getDatasourceName();
		values[i++] = file.getId();
		values[i++] = formatTime(file.getTime());
		out.printBodyRow(values);
	}

	/**
	 * Gives a one-line file summary with all three times formatted by sdf; rawfile shows the
	 * file's offset address.
	 */
	public String toString(TrafficDataFile file)
	{
		StringBuilder result = new StringBuilder();
		result.append("id=");
		result.append(file.getId());
		result.append(" firstrec=");
		result.append(formatTime(file.getFirstTime()));
		result.append(" lastrec=");
		result.append(formatTime(file.getLastTime()));
		result.append(" vehicles=");
		result.append(file.getVehiclesInFile());
		result.append(" rawfile=");
		result.append(file.getOffsetAddress());
		result.append(" datasource=");
		result.append(file.getDatasourceName());
		result.append(" loaded=");
		result.append(formatTime(file.getTime()));
		return result.toString();
	}

	private String formatTime(long time)
	{
		return sdf.format(new Date(time));
	}
}
