package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationCodecDefinition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.queries.SiteFormatQuery;
import com.ixnovia.io.StringTool;

/**
 * Converts station files from one format to another
 *
 */
public class StationFileConverter extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "convertstationfile";
		result.summaryInfo = "Converts station files";
		result.isLongRunning = false;
		result.visibility = CommandVisibility.experimental;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Number of stations found";
		result.since = 54;
	}

	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		final SiteFormatQuery qry = super.getService().getStationFormatQuery();
		final StationFileConverterParams params = new StationFileConverterParams();
		params.user = env.getUser();
		params.inputfile = new TrafficServerDirectoryOffset(super.getService(), command.getParam(0));
		params.inputformat = qry.getCodec(command.getParam(1), true);
		
		// getParam throws when the parameter is absent. Swallowing it leaves inputparams null,
		// which reaches the reader as is.
		try {
			params.inputparams = StringTool.split(command.getParam(2), '|');
		} catch (Exception e) {
			// input parameters are optional
		}

		params.outputfile = new TrafficServerDirectoryOffset(super.getService(), command.getParam(3));
		// The output codec is looked up with a different flag than the input codec.
		params.outputformat = qry.getCodec(command.getParam(4), false);

		try {
			params.outputparams = StringTool.split(command.getParam(5), '|');
		} catch (Exception e) {
			// output parameters are optional
		}
		
		// make sure the output params are never null
		if(params.outputparams==null) {
			params.outputparams = new String[0];
		}
		
		return Integer.toString(convert(params, meter));
	}
	
	/**
	 * the actual converting action. Quite easy:
	 * 1. open the SiteWriter for the needed file format (described by params.outputformat)
	 * 2. read the StationCodec (described by params.inputformat) into a StationList
	 * 3. finally write the station list to the output file
	 * 
	 * @return count of the stations found in inputfile
	 */
	private int convert(StationFileConverterParams params, WimnetProgressMeter meter) throws Exception {
		// The writer is created before reading, so an unusable output format fails before the
		// input file is parsed.
		SiteWriter writer = params.outputformat.newWriter(params.outputparams);
		
		// The whole input is read into memory as a StationList before anything is written.
		StationList stations = params.inputformat.newReader().read(params.inputfile.getAbsoluteFile(), params.inputparams );
		
		writer.write(params.outputfile.getAbsoluteFile(), stations, null, params.user);
		
		// The count comes from the list that was read, not from what the writer produced.
		return stations.size();
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "inputfile,inputformat,inputparams,outputfile,outputformat,outputparams");
		out.printExample(getCommand() + " tsdl://MDOT_CARD_1.STA,tmgscard, ,tsdl://MDOT_CARD_1.html,tmgscard,html", "Convert a TMG Station card to HTML", null);
	}
	
	/**
	 * a container holding all parameters needed for this command
	 *
	 */
	class StationFileConverterParams {
		TrafficServerDirectoryOffset inputfile;
		StationCodecDefinition inputformat;
		String[] inputparams;
		
		 TrafficServerDirectoryOffset outputfile;
		StationCodecDefinition outputformat;
		/**
		 * This default is always replaced in doPerform, which assigns the parsed value or an empty
		 * array.
		 */
		String[] outputparams = new String[0];
		
		User user;
	}

}
