/*
 * Loads every station held by a datasource, tidies each one, and writes the list in a chosen
 * station format to a file. doPerform reads the command parameters and calls extractStations to
 * fill a StationList and a SiteGroup. It then resolves the output path with
 * makeOutputFileFromParam and hands everything to writeStations, whose writer also supplies the
 * file extension. extractStations is public and also accepts a null SiteGroup, in which case only
 * the station list and the error map are filled.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteDemangler;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.queries.SiteFormatQuery;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class ReadStationsFromDatasource extends WellalinSystemCommand {




	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "readstationsfromds";
		result.summaryInfo = "Extracts station information from all files in a datasource";
		result.contextInfo = "This command allows you to examine station information presented in the raw files and compare this with your expected station information";
		result.returnValue = "Output file";
	}

	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(), "datasource,station_format,station_file[,userparam]");
		out.printHelpParameter("datasource", ParamRequiredStatus.always, "The description of the datasource to extract station information");
		String keys[] = {"wimnetxml", "wimnetcsv", "pau"};
		String desc[] = {"Wellalin XML", "Wellalin CSV", "PAU Import file, where the format depends on userparam described below"};
		out.printHelpParameter("station_format", ParamRequiredStatus.always, "The format in which to extract station information.", keys, desc);
		out.printHelpParameter("station_file", ParamRequiredStatus.always, "The file name or directory to save the station information. This name should not contain an extension. If this is not specified, the data source description will be used as the file name");
		out.printHelpParameter("userparam", ParamRequiredStatus.depends, "Modifies the default output. This parameter depends on the chosen station_format:");
		SiteFormatQuery sfq = super.getService().getStationFormatQuery();
		// Each listed format is asked for its writer with no parameters so that its user parameter
		// options can be printed; an exception for one format is swallowed, so help still covers
		// the remaining formats.
		for(String station_format: keys)
		{
		    try
		    {
    			SiteWriter writer = sfq.getWriterObject(station_format, null);
    			SiteWriter.StationWriterParameters params = writer.getParameters(user);
    			if(params.parameters.length > 0)
    			{
    				out.println("If station_format = '" + station_format + "', param options are:");
    				for(int i=0; i<params.parameters.length;i++)
    				{
    					out.println("  Param " + params.parameters[i].desc);
    					if(params.parameters[i].getEnumOptions != null)
    						for(String en: params.parameters[i].getEnumOptions)
    						{
    							out.println("   " + en);
    						}
    				}
    			}
		    }
		    catch(Exception e){/*ignore*/}
		}
		out.printExample(super.getCommand(), "2010 Manual Counts,pau,C:\\trafficdata\\2009\\mc,createstation", "Creates a pau 'createstation' file using stations in the '2010 Manual Counts' data source. The file is written to 'C:\\trafficdata\\2009\\mc\\Manual Counts.pau'", "The name of the file created will be the name of the data source");
	}
	

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String datasource = command.getParam(0);
		String stationFormat = command.getParam(1);
		String outputStationFile = null;
		String userparam = null;
		// The fourth parameter is read in its own try so that a missing userparam leaves it null
		// without discarding the output file name; any failure reading the third parameter makes
		// the datasource description the output name.
		try
		{
		    outputStationFile = command.getParam(2);
		    try
		    {
		    	userparam = command.getParam(3);
		    }
		    catch(Exception e){/*ignore*/}
		}
		catch(Exception ex)
		{
	        outputStationFile = datasource;
		}
		
		SiteGroup stationGroup = new SiteGroup();
		HashMap<String, Exception> errors = new HashMap<String, Exception>();
		
		StationList stationsInDatasource = new StationList();
		// Passing false selects the lookup by description, so the first command parameter must
		// match a datasource description.
		extractStations(env.getUser(), datasource, false, stationsInDatasource, stationGroup, errors, meter);
		// Group membership is set only after extraction, from the client ids of the stations just
		// read.
		stationGroup.setSites(stationsInDatasource.getClientIds());

		File fileNoExtension = makeOutputFileFromParam(env.getTempFolder(), outputStationFile, datasource);
		
		meter.action("Writing stations", stationsInDatasource.size());
		File result = writeStations(stationsInDatasource, stationGroup, stationFormat, userparam, fileNoExtension, env.getUser());
		return result.getAbsolutePath();
	}

	/**
	 * Decides where to write. An existing directory gets a file named after the datasource inside
	 * it, so "C:\trafficdata\2009\mc" with datasource "2010 Manual Counts" gives "...\mc\2010
	 * Manual Counts". A path whose parent directory exists is used as given, and anything else is
	 * placed under the temporary folder. The returned path has no extension yet.
	 */
	private File makeOutputFileFromParam(File tempFolder, String outputStationFile, String dsName) {
		File result = new File(outputStationFile);
        if(result.exists() && result.isDirectory())
        	return new File(result, dsName);
        if(result.getParentFile() != null && result.getParentFile().exists())
        	return result;
        return new File(tempFolder, outputStationFile);
	}
	
	
	
	/**
	 * Looks up the datasource, lets it fill result and record per-item failures in errors, then
	 * normalises each station in place. The flag picks getDataSource when true and
	 * getDataSourceFromDescription when false.
	 */
	public final void extractStations(User user, String datasource, boolean datasourceIsNameOrDesc, StationList result, SiteGroup stationGroup, HashMap<String, Exception> errors, WimnetProgressMeter meter) throws Exception
	{
        DataLoader dataLoader = WimnetWebHelper.getWimnetService().getDataloader();
        DataSource ds = (datasourceIsNameOrDesc) ? dataLoader.getDataSource(datasource) : dataLoader.getDataSourceFromDescription(datasource);
   	    ds.getStations(result, errors, meter);
   	    
		SiteDemangler sdem = new SiteDemangler();
		for(TrafficMonitoringStation station: result)
		{
			sdem.deMangleRoadDescription(station);
			sdem.deMangleDirections(station);
			sdem.deMangleMFR(station);
		}
		
   	    // This loop runs only after every station has been demangled, so the compass and channel
   	    // fixups work on the demangled positions.
   	    for(TrafficMonitoringStation rawStation: result)
   	    {
   	    	//fill in missing from-directions using the opposite of the to-direction
   	    	fixupCompassDirections(rawStation);
   	    	//each position in a station must have a different channel number
   	    	ensureDistinctChannels(rawStation);
   	    }
   	    // The group takes its year and description from the datasource properties; a null group
   	    // skips this step so that callers can extract stations alone.
   	    if(stationGroup != null)
   	    {
     	    stationGroup.setYear(ds.getProps().getYear());
     	    stationGroup.setDescription(ds.getProps().getDescription());
     	    stationGroup.setIsPolygon(false);
     	    stationGroup.setCategory(StationGroupCategory.other);
   	    }
	}
	
	/**
	 * Renumbers channels only when at least two positions share one. In that case every position
	 * gets its index plus one, so channels 1, 1, 2 become 1, 2, 3, while channels 3, 5 with no
	 * clash stay as they are.
	 */
	private void ensureDistinctChannels(TrafficMonitoringStation rawStation)
	{
		boolean hasDuplicate = false;
		HashSet<Integer> channels = new HashSet<Integer>();
		for(LoggingPosition lp: rawStation.getLoggingPositions())
		{
			if(channels.contains(lp.getChannel()))
			{
				hasDuplicate = true;
				break;
			}
			channels.add(lp.getChannel());
		}
		if(!hasDuplicate)
			return;
		
		for(int l=0;l<rawStation.size();l++)
		{
			LoggingPosition lp = rawStation.getPosition(l);
			rawStation.setPositionChannel(lp, l+1);
		}
	}
	
	/**
	 * Fills a missing from-direction with the opposite of the to-direction, parsed through
	 * Compass.fromString. Because the try wraps the whole loop, an exception at one position
	 * leaves that station's later positions unchanged, while earlier positions keep their new
	 * value.
	 */
	private void fixupCompassDirections(TrafficMonitoringStation rawStation)
	{
		try
		{
	    	for(int l=0;l<rawStation.size();l++)
	    	{
	    		LoggingPosition lp = rawStation.getPosition(l);
	    		if(lp.getDirectionFrom() == null && lp.getDirectionTo() != null)
	    		{
	    			Compass compass = Compass.fromString(lp.getDirectionTo());
	    			lp.setDirectionFrom(compass.getOppositeDirection());
	    		}
	    	}
		}
		catch(Exception e){/*ignore*/}
	}

	
	/**
	 * The writer is built with userparam as the first of three writer arguments. Its extension is
	 * appended to the bare path, so an extension of pau turns "...\mc\2010 Manual Counts" into
	 * "...\mc\2010 Manual Counts.pau".
	 */
	private File writeStations(StationList stations, SiteGroup stationGroup, String format, String userparam, File fileNoExtension, User user) throws Exception
	{
		SiteFormatQuery sfq = super.getService().getStationFormatQuery();
		SiteWriter writer = sfq.getWriterObject(format, new String[]{userparam, null, null});
		File file = new File(fileNoExtension.getAbsolutePath() + "." + writer.getExtension());
		writer.write(file, stations, stationGroup, user);
		return file;
	}
	
}
