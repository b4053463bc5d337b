/*
 * Implements the showvehicle console command, which finds one recorded vehicle by location id and
 * vehicle id. It either deletes the vehicle or prints its measurements and the data file it was
 * imported from. doPerform parses both ids, checks the optional delete switch at position 2 and
 * takes one path. File details are rendered by ShowTally's public formatter, so both commands
 * print files the same way.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.ps.VehicleDeletionInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowVehicle extends WellalinSystemCommand
{
	/**
	 * Two decimals for speed, wheelbase and masses, so 12.3 prints as 12.30.
	 */
	private DecimalFormat fmtFloat = new DecimalFormat("0.00");
	private SimpleDateFormat sdf = null;
	private final String SWITCH_REMOVE = "delete";
	
	public ShowVehicle()
	{
		sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}
	
	public void initInfo(WellalinSystemCommandInfo result)
	{
    	result.command = "showvehicle";
    	result.summaryInfo = "Finds and optionally removes a vehicle record";
	    result.isLongRunning = false;
	    result.shouldLog = true;
	    result.returnValue = null;
	    result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "loc_id,veh_id,[delete]");
		out.printHelpParameter("loc_id", ParamRequiredStatus.always,
				"Location identifier");
		out.printHelpParameter("veh_id", ParamRequiredStatus.always, "Vehicle identifier");
		out.printHelpParameter("delete", ParamRequiredStatus.notrequired,
				"An optional switch that will delete the vehicle record");
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
	{
		int locid = command.getParamAsInt(0);
		long vehid = command.getParamAsLong(1);
		
		boolean shouldDelete = command.hasParam(SWITCH_REMOVE, 2);
		if (shouldDelete)
		{
			// The deletion result reports whether a row was removed and any error. An error is
			// printed, with its stack trace on the display's writer, after the was/was NOT line,
			// and the command still returns null.
			VehicleDeletionInfo didDelete = getService().getPs().getPsVehicle().deleteVehicle(env.getUser(), locid, vehid);
			out.println("Vehicle " + (didDelete.didDelete() ? "was" : "was NOT") + " deleted [" + locid + ":" + vehid + "]");
			if (didDelete.hasError())
			{
				out.printError(didDelete.error.getMessage());
				didDelete.error.printStackTrace(out.getPW());
			}
		}
		else
		{	
			Vehicle result = getService().getPs().getPsVehicle().getVehicle(locid, vehid);
			if (result != null)
			{
				out.println("VEHICLE: " + printVehicle(result));
				TrafficDataFile file = null;
	        	// Lookup errors are swallowed, so they print the same No file found line as a
	        	// missing file.
	        	try
	        	{
		        	file = getService().getPs().getPsFileControl().getImportFileFromVehicle(locid, vehid); 
	        	}
	        	catch (Exception ex)
	        	{
	        	}
				if (file != null)
				{
					// A fresh ShowTally is built only to reuse its file formatter and its
					// timestamp pattern.
					ShowTally st = new ShowTally();
					out.println("   FILE: " + st.toString(file));
				}
				else
					out.println("   FILE: No file found [" + locid + ":" + vehid + "]");
				// Returns the vehicle time, in milliseconds since the epoch, as text; the
				// not-found and delete paths return null.
				return Long.toString(result.getTime());
			}
			out.println("VEHICLE RECORD: Vehicle not found [" + locid + ":" + vehid + "]");
		}
		return null;
	}
	
	/**
	 * Builds a one-line summary: axle and group counts and class as stored, time via sdf, and
	 * speed, wheelbase, gross, tare and steer masses with two decimals.
	 */
	private String printVehicle(Vehicle veh) throws Exception
	{
		StringBuilder result = new StringBuilder();
		result.append("id=");
		result.append(veh.getId());
		result.append(" time=");
		result.append(formatTime(veh.getTime()));
		result.append(" axles=");
		result.append(veh.numberOfAxles());
		result.append(" groups=");
		result.append(veh.numberOfGroups());
		result.append(" class=");
		result.append(veh.getVehicleClass());
		result.append(" speed=");
		result.append(fmtFloat.format(veh.getSpeed()));
		result.append(" wbase=");
		result.append(fmtFloat.format(veh.wheelBase()));
		result.append(" gvm=");
		result.append(fmtFloat.format(veh.grossMass()));
		result.append(" tare=");
		result.append(fmtFloat.format(veh.getTareMass()));
		result.append(" steer=");
		result.append(fmtFloat.format(veh.getSteerMass()));
		return result.toString();
	}

	private String formatTime(long time)
	{
		return sdf.format(new Date(time));
	}
}
