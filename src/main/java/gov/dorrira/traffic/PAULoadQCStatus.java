/*
 * Loads a QC status file named by a time filter name and a path offset from the data loader root,
 * and turns its rows that are not GOOD into per-station time filter XML. The command hands the
 * file to QC_Status_Decoder, which feeds day rules to a ConvertGDOT receiver. The receiver
 * resolves each station ID to a site ID and writes the rules into one XML file per station, in the
 * input file's directory. On close it merges those files into a single file named after the time
 * filter, so close has to run after decoding.
 */
package gov.dorrira.traffic;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;

public class PAULoadQCStatus extends WellalinSystemCommand {

    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "loadqcstatus";
        result.summaryInfo = "Loads a QC_STATUS file";
        result.visibility = WellalinSystemCommand.CommandVisibility.needsupport;
        result.shouldLog = false;
    }

    /**
     * Parameter 0 is the time filter name and parameter 1 the file offset, matching the syntax
     * printed by printHelpUsage; nothing is returned to the console.
     */
    protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        TrafficServerDirectoryOffset tsdl = TrafficServerDirectoryOffset.createAsOffset(command.getParam(1));
        decodeFile(command.getParam(0), tsdl.getAbsoluteFile(),null);
        return null;
    }
    
    /**
     * With a null station list the receiver looks stations up through the Ps site service; close
     * is reached only if decode does not throw.
     */
    public void decodeFile(String volTF, File file, StationList stations) throws Exception{
        QC_Status_Decoder d = new QC_Status_Decoder();
        ConvertGDOT receiver = new ConvertGDOT(file.getParentFile(), stations, volTF);
        d.decode(file, volTF, receiver);
        receiver.close();
    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "tfname,file_offset");
        out.printHelpParameter("tfname", WellalinSystemCommand.ParamRequiredStatus.always ,"Time filter name");
        out.printHelpParameter("file_offset", WellalinSystemCommand.ParamRequiredStatus.always ,"QC Status file name, offset from the data loader root");
    }
    
    class ConvertGDOT implements TimeFilterXMLWriter.ReceiveFilterData{
        private File dir;
        private PsSite psStation;
        private final File outputFile;
        private final String TF_NAME;

        /**
         * A supplied station list is used as is and psStation stays null, so a station missing
         * from that list is never looked up.
         */
        private ConvertGDOT(File directory,StationList stationList, String tfName){
            this.dir = directory;
            if (stationList != null){
                this.stations = stationList;
            }
            else{
               this.psStation = WimnetWebHelper.getWimnetService().getPs().getPsSite();
               this.stations = new StationList();
            }
            outputFile = new File(directory, tfName + ".xml");
            TF_NAME = tfName;
        }
        
        /**
         * Starts at -99 so the first rule opens a writer unless its site ID is -99.
         */
        private int currentSiteID = -99;
        private TimeFilterXMLWriter.ReceiveRules currentWriter;
        private final StationList stations;
        /**
         * Object IDs whose lookup failed once, so later rules for them are dropped without another
         * lookup.
         */
        private final HashSet<String> stationsNotFound = new HashSet();
        
        /**
         * Always returns false, and QC_Status_Converter negates that, so decoding carries on
         * through every row.
         */
        public boolean receive(TimeFilterRule rule) {
            if (stationsNotFound.contains(rule.getObjectId())){
                return false;
            }
            int siteID = -1;
            if (!stations.hasSite(rule.getObjectId())){
                try{
                    if (psStation != null){
                        TrafficMonitoringStation station = psStation.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, rule.getObjectId(), false);
                        stations.add(station);
                        siteID = station.getId();
                    }
                }
                catch(Exception e){
                }
                // Any lookup exception leaves siteID at -1, which records the ID as not found
                // here.
                if (siteID < 0){
                    stationsNotFound.add(rule.getObjectId());
                    return false;
                }
            }
            else {
                siteID = stations.getSiteFromClientId(rule.getObjectId()).getId();
            }
            try{
                this.printRule(rule, siteID, rule.getObjectId());
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return false;
        }
        
        private void printRule(TimeFilterRule rule, int siteID, String stationID) throws Exception{
            // A new writer opens each time the site ID changes from the previous rule, so rules
            // are grouped by consecutive site; the file is named by the station string ID, not the
            // numeric one.
            if (currentSiteID != siteID){
                if (currentWriter != null){
                    currentWriter.close();
                }
                File f = new File(dir, stationID + ".xml");
                currentWriter = TimeFilterXMLWriter.newReceiver(f, true);
            }
            currentSiteID = siteID;
            // Done after the file name is chosen: the rule is written with the numeric site ID in
            // place of the station ID.
            rule.setObjectId(siteID);
            currentWriter.receive(rule);
        }
        
        public void close() throws Exception {
            if (currentWriter != null)
                currentWriter.close();
            outputFile.delete();
            FileOutputStream fos = new FileOutputStream(outputFile);
            PrintWriter out = new PrintWriter(fos);
            out.println("<timefilters>");
            // Text goes through the PrintWriter but copied files go straight to fos, so each flush
            // keeps the wrapper tags and the copied bytes in order.
            out.flush();
            // Only stations in the list whose per-station file exists are wrapped, in the list's
            // iteration order; the file name uses the client ID, which receive matched against the
            // rule's object ID.
            for(TrafficMonitoringStation tms : stations){
                File from = new File(dir, tms.getClientID() + ".xml");
                if(from.exists() ){
                    out.println("<timefilter level=\"s\" objectid=\"" + tms.getClientID() + "\" type=\"0\" prototype=\"" + TF_NAME + "\">");
                     out.flush();
                   TreeCopy.copyFile(from, fos);
                    fos.flush();
                    out.println("</timefilter>");
                    out.flush();
                }
            }
            out.println("</timefilters>");
            out.flush();
            out.close();
        }
    }
}
