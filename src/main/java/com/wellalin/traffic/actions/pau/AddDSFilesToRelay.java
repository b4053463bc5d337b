/*
 * Compares the files a data source has loaded with the files already in its relay package, by
 * exact name, and either prints or uploads the missing ones. When the relay properties tie the
 * reference ID to the current year, packages are keyed by year. The data source's configured year
 * is listed first, and each loaded file is checked against the package for the year of its first
 * timestamp, fetching other years on demand. Otherwise one fixed reference ID is used for both
 * listing and uploading. For each upload, the station comes from decoding the file and the start
 * time from that station's loaded-file summary.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.relayapi.ContentDataFile;
import solvedex.traffic.formats.StationID;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds files loaded by a Datasource that are missing from the Relay, and lists or uploads them
*/
public class AddDSFilesToRelay extends WellalinSystemCommand {
    
    /**
     * The constant names are the accepted action values, listed in the help with their
     * descriptions.
     */
    private enum AddFileRelayAction implements NameDescriptionInterface {
       
        list("Lists all loaded files in the Datasource that are not in the relay"),
        uploadall("Uploads all files loaded by the datasource that are not in the relay");
                
        private final String description;
        
        private AddFileRelayAction(final String description) {
            this.description = description;
        }
        
        public String getId() {
            return name();
        }
        
        public String getDescription() {
            return description;
        }
        
    }    
    
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        
        result.command = "adddsfilesrelay";
        result.visibility = CommandVisibility.experimental;
        result.summaryInfo = "Scans a Datasource and adds missing files to the Datasources Supply Chain";
        result.returnValue = null;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }
    
    @Override
    protected String doPerform(
        PAUCommandStructure command, 
        ScriptExecutionEnvironment env, 
        MonitorDisplay consoleOut, 
        WimnetProgressMeter meter) throws Exception {
                        
        int paramIndex = 0;
        // valueOf rejects an unknown action name before any data source or relay lookup happens.
        final AddFileRelayAction action = AddFileRelayAction.valueOf(command.getParam(paramIndex++));        
        final String datasourceDescription = command.getParam(paramIndex++);
        
        final DataSource ds = getService().getDataloader().getDataSourceFromDescription(datasourceDescription);        
        // The relay list for the datasource's package is fetched once; other years' packages are fetched as needed.
        final List<ContentDataFile> relayFiles = getDatasourceFilesOnRelay(ds);                        
        // The missing list is computed for both actions, so list and uploadall act on the same set
        // of names.
        final List<String> filesNotOnRelay = getFilesNotInRelay(relayFiles, ds, meter);
        
        switch (action) {
            
            case list :
                printFilesNotInRelay(filesNotOnRelay, consoleOut);
                return filesNotOnRelay.size()+" were missing from the relay";
                
            case uploadall :
                postFilesToRelay(filesNotOnRelay, ds, consoleOut, meter);
                // Reached only after every upload returns; an exception stops the loop, and
                // uploads already posted remain on the relay.
                return "Uploaded "+filesNotOnRelay.size()+" files";
                
        }
        // Only reached for an action constant without a case above.
        return "";                   
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        
        out.printCommandSyntax(getCommand(), "action,datasource");
        
        out.printHelpParameterAsProperties("action", ParamRequiredStatus.always, "action to perform", AddFileRelayAction.values());
        out.printHelpParameter("datasource", ParamRequiredStatus.always, "The description of the Datasource");        
    }
    
    private void printFilesNotInRelay(final List<String> filesNotInRelay, final MonitorDisplay consoleOut){
        
        for (String f : filesNotInRelay) {
            consoleOut.printBodyRow(f);
        }        
    }
    
    /**
     * Returns the names of loaded files that are not on the relay. This method uses a case sensitive match
    */
    private List<String> getFilesNotInRelay(final List<ContentDataFile> relayFiles, final DataSource ds, final WimnetProgressMeter meter) throws Exception {
        
        ArrayList<String> result = new ArrayList<>();        
        final TrafficDataFileList loadedFiles = ds.getLoaded(false, false, meter);
        final DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();
        // Relay listings keyed by reference ID, used only in year mode; seeding it with the
        // configured year means that package is not listed a second time.
        final Map<String, List<ContentDataFile>> relayFilesByReference = new HashMap<>();
        if (gcRelayProps.isReferenceIDCurrentYear()) {
            relayFilesByReference.put(Integer.toString(ds.getProps().getYear()), relayFiles);
        }
        
        for (TrafficDataFile loadedFile : loadedFiles) {
            
            String datasourceFile = loadedFile.getName();            
            boolean found = false;
            List<ContentDataFile> packageFiles = relayFiles;
            if (gcRelayProps.isReferenceIDCurrentYear()) {
                // Example: with configured year 2020, a file first timed in 2019 causes the "2019"
                // package to be listed once, then reused for later 2019 files.
                final String referenceID = Integer.toString(TimeUtils.getYear(loadedFile.getFirstTime()));
                packageFiles = relayFilesByReference.get(referenceID);
                if (packageFiles == null) {
                    packageFiles = getService().getGCDataRelay().listAllInPackage(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), referenceID);
                    relayFilesByReference.put(referenceID, packageFiles);
                }
            }
            // Linear scan per loaded file; contentEquals is exact and case sensitive, so "A.dat"
            // and "a.dat" do not match.
            for (ContentDataFile cdf : packageFiles) {
                if (cdf.file_name.contentEquals(datasourceFile)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(datasourceFile);
            }
        }
        
        return result;
    }
    
    private void postFilesToRelay(final List<String> filesNotInRelay, final DataSource ds, final MonitorDisplay out, final WimnetProgressMeter meter) throws Exception {
        
        final DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();
        final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
        
        for (String fileName : filesNotInRelay) {            
            
            final File f = ds.getRawFile(fileName);
            // The station ID is decoded from the file of the same name in the configured source
            // folder, not from the raw file f.
            final String stationID = ds.createDecoder().getStationId(new File(ds.getProps().getSourceFolder(), fileName));            
            final TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, false);
            // The file's first time, looked up by station and name, is both the upload start time
            // and, in year mode, the source of the reference ID.
            final long startTime = ds.getLoadedForStation(tms.getId()).getByNameFromSummary(fileName).getFirstTime();
            final String referenceID = gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(TimeUtils.getYear(startTime)) : gcRelayProps.getReferenceID();            
            out.printBodyRow("Uploading", f.getName(), sdf.format(TimeUtils.newCalendar(startTime).getTime()));
            StationID sID = new StationID();
            sID.set(stationID);
            // Each file is posted with the same chain ID and security key used when listing, so it
            // lands in the package the check looked at.
            getService().getGCDataRelay().postContentFile(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), f, sID, startTime, referenceID);
        }
        
    }
    
    /**
     * Lists the package that getFilesNotInRelay uses for all files when the reference ID is fixed,
     * or for the configured year in year mode.
     */
    private List<ContentDataFile> getDatasourceFilesOnRelay(final DataSource ds) throws Exception {
                
        final DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();
        // The list uses the datasource's configured year; files dated in another year are checked
        // against their own year's package when finding missing files.
        final String referenceID = gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(ds.getProps().getYear()) : gcRelayProps.getReferenceID();
        
        final List<ContentDataFile> files = getService().getGCDataRelay().listAllInPackage(
            gcRelayProps.getChainID(), 
            gcRelayProps.getSecurityKey(), 
            referenceID);
        
        return files;
    }
}
