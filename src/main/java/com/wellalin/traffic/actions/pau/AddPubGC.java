package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Loads AADT values from a SOLVEDEX text file into station publications. Each call uses one new
 * job.
 */
public class AddPubGC extends WellalinSystemCommand
{
	@Override
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "addpubgc";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Add annual statistics from a SOLVEDEX file";
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(this.getCommand(), "gcfilename");
		out.printHelpParameter("gcfilename", ParamRequiredStatus.always, "SOLVEDEX File name");
		out.printExample(this.getCommand(), "tsdl://2016/gc/GRE_000000000000_10.txt", "Load the GRE_000000000000_10.txt file from a data loader folder", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		TrafficServerDirectoryOffset rawFile = new TrafficServerDirectoryOffset(super.getService(), command.getParam(0));
		RawTrafficData rtd = RawTrafficDataFileTXTDecoder.loadFromFile(rawFile.getAbsoluteFile(), true);
		RawTrafficDataFilename fn = new RawTrafficDataFilename(rawFile.getAbsoluteFile().getName());

		// Only year-long tallies are accepted; any other tally duration stops the command with its
		// name in the message.
		if (rtd.header.T.TD != TallyDurationEnum.year)
			super.throwException("This file period is " + rtd.header.T.TD.name());
			
		if (rtd.numberOfTallies()==0)
			super.throwException("This file does not contain tallies");

		loadIntoDB(env.getUser(), rtd, fn.getStationID());
		return null;
	}

	private void loadIntoDB(User user, RawTrafficData rtd, String stationID) throws Exception
	{
		// A null job key is passed here, and each insert uses the overwrite treatment, so an
		// existing value for the same station, year and key is replaced.
		PsPublications.PsPublicationsConsumer stationPubFilter = super.getService().getPs().getPsPublications().startJob(user, null, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
		try
		{
			for (VehicleTallyRec rec : rtd.tallies())
			{
				// The year comes from each tally's own time, so a file with several yearly tallies
				// writes one aadt record per year, all with Good accuracy and no comment.
				int year = RawFmtUtils.getYear(rec.getTime());
				stationPubFilter.insertStation(stationID, year, "aadt", rec.trafficmonitoring.aadt, AnnualPublicationAccuracy.Good, null);
			}
		}
		finally
		{
			// Closing in finally ends the job even when an insert throws.
			stationPubFilter.close();
		}
	}
}
