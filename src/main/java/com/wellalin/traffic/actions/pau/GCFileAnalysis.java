/*
 * Implements the "gcfile" console command, which turns a GC raw file held in a data source into a
 * traffic monitoring station and either prints its details or stores it. doPerform picks an action
 * constant by the exact name in the first parameter and hands the user, command, display and
 * service to that constant's action method. Each enum constant carries its own help text and
 * behaviour, and printHelp walks the constants so the usage listing covers both actions. Both
 * actions find the file the same way: parameter 1 names the data source by its description,
 * parameter 2 names the raw file inside it, and WellalinPRNDecoder decodes it.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.wellalin.WellalinPRNDecoder;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

public class GCFileAnalysis extends WellalinSystemCommand
{
    public GCFileAnalysis()
    {
    }
    
    @Override
    protected void initInfo(WellalinSystemCommandInfo result)
    {
        result.since = 85;
        result.command = "gcfile";
        result.summaryInfo = "Perform various actions on a GC file";
    } 

    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    {
        // Lists each action name as an alternative command syntax before the per-action help
        // printed below.
        out.printHelpMultipleCommandSyntax(GCFileAnalysisAction.values(), true);
        
        GCFileAnalysisAction.printHelp(getCommand(), user, out);
    }

    @Override
    protected String doPerform(final PAUCommandStructure command, 
                               final ScriptExecutionEnvironment env, 
                               final MonitorDisplay consoleOut,
                               final WimnetProgressMeter meter) throws Exception
    { 
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that is
        // not a constant, so "ShowStationFromFile" is rejected.
        final GCFileAnalysisAction action = GCFileAnalysisAction.valueOf(command.getParam(0));

        return action.action(env.getUser(), command, consoleOut, super.getService());
    }

    public enum GCFileAnalysisAction implements NameDescriptionInterface
    {
        /**
         * Decodes the file and prints it as two tables; nothing is stored, unlike
         * createstationfromfile.
         */
        showstationfromfile("Create a station record from a GC raw file")
        {
            @Override
            public void doPrintHelp(User user, String command, MonitorDisplay out)
            {
                out.printCommandSyntax(command, this.getId()+",datasourcedesc,filename"); 
                out.printHelpConstant(this);
                out.printHelpParameter("datasourcedesc", "Description of a datasource containing GC files");
                out.printHelpParameter("filename", "Name of the GC raw file");
                out.printExample(command, this.getId()+",2016 SOLVEDEX Raw Format,5020513_201607090000_0.txt", "Show station details from file '501053_201501011000_0.txt' in datasource '2016 SOLVEDEX Raw Format'", "The station ID will be '5020513'"); 
            }

            @Override
            public String action(User user, PAUCommandStructure command, MonitorDisplay out, WimnetServiceImpl service) throws Exception
            { 
                // Parameter 1 is matched against data source descriptions, not names, and
                // parameter 2 is then resolved as a raw file inside that data source.
                File rawFile = service.getDataloader().getDataSourceFromDescription(command.getParam(1)).getRawFile(command.getParam(2));
                
                WellalinPRNDecoder decoder = new WellalinPRNDecoder();
                
                TrafficMonitoringStation station = decoder.createStation(rawFile); 
                
                out.printHeaderRow(new String[] {"", ""});
                out.printBodyRow(new Object[] {"Station ID", station.getClientID()});
                out.printBodyRow(new Object[] {"Road", station.getRoad()});
                out.printBodyRow(new Object[] {"Region", station.getPrimaryRegionName()});
                out.printBodyRow(new Object[] {"Description", station.getDescription()});
                out.printBodyRow(new Object[] {"Classifier", station.getVehicleClassifier()});
                // getLatLng is read as latitude at index 0 and longitude at index 1, so the row
                // shows "lat, lng".
                out.printBodyRow(new Object[] {"Coordinate", station.getLatLng() [0] + ", " + station.getLatLng() [1]}); 
                out.printCloseTable();
                
                // The second table has one row per logging position of the decoded station.
                out.printHeaderRow(new String[] {"Channel ID", "From", "To", "Details"});
                
                for(LoggingPosition lp : station.getLoggingPositions())
                {
                    // getDirection(false) fills the From column and getDirection(true) fills the
                    // To column.
                    out.printBodyRow(new Object[] {lp.getChannel(), lp.getDirection(false), lp.getDirection(true), lp.getDescription()});
                } 
                out.printCloseTable(); 
                
                // The client ID is returned as the command result as well as printed in the first
                // table.
                return "Station ID " + station.getClientID();
            }
        },
        createstationfromfile("Create a station record from a GC raw file")
        {
            @Override
            public void doPrintHelp(User user, String command, MonitorDisplay out)
            {
                out.printCommandSyntax(command, this.getId()+",datasourcedesc,filename"); 
                out.printHelpConstant(this);
                out.printHelpParameter("datasourcedesc", "Description of a datasource containing GC files");
                out.printHelpParameter("filename", "Name of the GC raw file");
                out.printExample(command, this.getId()+",2016 TMD,501053_201501011000_0.txt", "Create a new station based on file '501053_201501011000_0.txt' in datasource '2016 TMD'", "The station ID will be '501053'"); 
            }

            @Override
            public String action(User user, PAUCommandStructure command, MonitorDisplay out, WimnetServiceImpl service) throws Exception
            { 
                File rawFile = service.getDataloader().getDataSourceFromDescription(command.getParam(1)).getRawFile(command.getParam(2));
                
                WellalinPRNDecoder decoder = new WellalinPRNDecoder();
                
                TrafficMonitoringStation station = decoder.createStation(rawFile);
                
                // addStation stores the decoded station on behalf of the calling user and returns
                // the key it was stored under, which becomes the result text.
                int siteID = service.getPs().getPsSite().addStation(user, station);
                
                return "Created station with ID = " + siteID;
            }
        };
        
        private final String description;
        
        private GCFileAnalysisAction(String d)
        {
            this.description = d;
        }
        
        public abstract void doPrintHelp(User user, String command, MonitorDisplay out);  
        
        public abstract String action(User user, PAUCommandStructure command, MonitorDisplay out, WimnetServiceImpl service) throws Exception;
        
        /**
         * Help for the actions is printed in declaration order, showstationfromfile first.
         */
        public static void printHelp(String command, User user, MonitorDisplay out)
        {
            for(GCFileAnalysisAction action : GCFileAnalysisAction.values())
            {
                action.doPrintHelp(user, command, out);
            }
        }
         
        @Override
        public final String getId() { return this.name(); }
        @Override
        public final String getDescription(){ return description; }
    } 
}
