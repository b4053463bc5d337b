/*
 * Restores an archive directory into the running server. The public entry point takes the
 * dataloader lock and builds an ArchiveStructure from the directory. Still under that lock, it
 * recreates data sources and copies their folders, then parses each station's XML. It can then
 * create a station group holding those stations, and imports traffic files for the archived
 * stations the server holds. Failures while copying a data source or importing one station's
 * traffic are added to the structure's errors list, and the run goes on. Traffic import renames
 * the archived files to the destination station's names and rewrites each information file's
 * locid; if the import throws, the files are renamed back.
 */
package com.wellalin.traffic.archive;

import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._NewDS;
import com.wellalin.traffic.actions._NewSiteGroup;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.common.RecordedDataTypes;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.VehicleFileDefinition;
import com.wellalin.traffic.processor.VehicleFileImport;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *
 * Restores the contents of an archive directory into the server
 *
 */
public class ArchiveImporter {
    /**
     * Server object that supplies the lock manager, dataloader, station lookup, station group and
     * station upload actions, and progress meters used during the import.
     */
    private WimnetServiceImpl service;

    public ArchiveImporter(WimnetServiceImpl svc){
        service = svc;
    }
    
    /**
     * Return the {@link ArchiveStructure}
     * 
     * @param originDir
     * @param meter
     * @throws Exception 
     */
    public ArchiveStructure importToServer(File originDir, WimnetProgressMeter meter) throws Exception{
        // The lock is taken before the try block, so the finally block only unlocks a lock that
        // was actually acquired; parsing and importing both run while it is held.
        service.getLockManager().lock(LockableOperation.dataloader, this, meter);
        try {
            ArchiveStructureBuilder ab = new ArchiveStructureBuilder();
            // Which parts of this structure are restored is decided by its import_ flags and by
            // the traffic-data check.
            ArchiveStructure result = ab.createFromDirectory(originDir.getAbsolutePath());
            importToServer(result, originDir, meter);
            return result;
        } finally {
            service.getLockManager().unlock(LockableOperation.dataloader, this);
        }

    }
    
    /**
     * Restore the archive to the server
     * 
     * @param result the archive structure created from the directory
     * @param originDir the location of the archive files
     * @param meter 
     */
    private void importToServer(
            ArchiveStructure result, 
            File originDir,
            WimnetProgressMeter meter) throws Exception{
        
        // The meter's user becomes the owner of created data sources and is passed to the station
        // group, station upload and traffic imports.
        User user = meter.getUser();
        
        service.getDataloader().updateSchedule(false);
        
        if (result.import_datasources){
            TreeCopy tc = new TreeCopy();
            for(int i = 0; i < result.getDatasources().length;i++){
                // The source folder is set from the data source name before _NewDS processes it;
                // the copy below then writes into whatever getSourceFolder() resolves to
                // afterwards.
                result.getDatasources()[i].setSourceFolder(result.getDatasources()[i].getName());
                result.getDatasources()[i].setOwner(user.getName());
                _NewDS nds = new _NewDS();
                nds.doProcess(result.getDatasources()[i], true, true);
                
                // Archived data source files are read from the dataloader subfolder; for an
                // archive at /a and a data source named X this is /a/dataloader/X.
                String fromDir = 
                                originDir.getAbsolutePath() + 
                                File.separatorChar + 
                                "dataloader" + 
                                File.separatorChar + 
                                result.getDatasources()[i].getName();
                // A failed copy is added to result.errors and the loop moves on to the next data
                // source.
                try{
                    tc.copy(fromDir, result.getDatasources()[i].getSourceFolder().getAbsolutePath());
                }catch(Exception ex){
                    result.errors.add(ex);
                }
            }
            
            
        }
        
        
        
        SiteXMLParser sxml = new SiteXMLParser();
        
        if (result.import_stationgroups){
            String[] stationGroups = result.getStationgroups();
            for(int i = 0; i < stationGroups.length;i++){
                
            }
        }
        
        // Gathers the parsed station from each XML file; this one list feeds both station creation
        // and the pairing of source and destination during traffic import.
        StationList _sourceStationsForImportTrafficData = new StationList();
        meter.setAddProgressUpdatesToHistory(false);
        String[] stationIDs = result.getStations();
        for(int i = 0; i < stationIDs.length;i++){
            meter.action("import", stationIDs[i]);
            
            StationList _sourceStation = new StationList();
            // Each station's definition is read from stations/<id>.xml inside the archive
            // directory.
            String stationFile = originDir.getAbsolutePath() + File.separatorChar + "stations" + File.separatorChar + stationIDs[i] + ".xml";
            sxml.parse(stationFile, _sourceStation);
            
            // A file that parses to zero or several stations is skipped, so none of its stations
            // is created or has traffic imported.
            if (_sourceStation.size() == 1){
                _sourceStationsForImportTrafficData.add(_sourceStation);
            }
        }
        //create station group and add stations
        if (result.import_stations){
            _NewSiteGroup nsg = service.getNewStationGroup();
            // The new group is named "From " plus the archive directory name, so an archive
            // directory called backup1 gives the group "From backup1".
            SiteGroup stationGroup = nsg.doProcessNoPolygon(null, "From " + originDir.getName(), StationGroupCategory.other, 0, true, user, null);
            

            SitesUpload sul = service.getImportStation();
            // The parsed stations are uploaded into the new group using the create mode
            // _1_IGNORE_IF_EXISTS.
            sul.pumpSitesList(
                    user, 
                    _sourceStationsForImportTrafficData, 
                    stationGroup.getName(), 
                    SitesUpload.MODE_CREATE._1_IGNORE_IF_EXISTS,
                    false, 
                    true, 
                    meter);
        }
        
        // Runs when either the vbv or the tally flag is set, independently of import_stations; the
        // stations only need to be found on the server.
        if (result.importTrafficData()){
            StationList _destStations = new StationList();
            // Server stations matching the archived IDs are loaded into _destStations; the loop
            // below walks this server-side list rather than the archived one.
            service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST,
                    _sourceStationsForImportTrafficData.getStationIdsAsArray(),
                    true,true,-1,_destStations);
            
            meter.setProgressTarget(_destStations.size());
            
            for(int i = 0; i < _destStations.size(); i++){
                meter.progress(i);
                
                TrafficMonitoringStation destStation = _destStations.get(i);
                // Source and destination are paired by client ID.
                TrafficMonitoringStation sourceStation = _sourceStationsForImportTrafficData.getSiteFromClientId(destStation.getClientID());
                
                File dataDir = new File(originDir, "traffic");
                
                // One station's failure is reported to the meter and kept in result.errors; the
                // remaining stations are still imported.
                try {
                    addTrafficData(user, sourceStation, destStation, dataDir);
                }catch(Exception ex){
                    meter.error(destStation.getClientID(), ex);
                    result.errors.add(ex);
                }
            } 
        }
        
    }
    
    
    /**
     *
     * @param user
     * @param sourceStation
     * @param destStation
     * @param dataDir 
     */
    private void addTrafficData(
            User user,
            TrafficMonitoringStation sourceStation,
            TrafficMonitoringStation destStation,
            File dataDir) throws Exception{
        
        // Runs before any rename, so a location layout that cannot be matched throws while the
        // archived files still have their original names.
        assertStationsAreTheSame(sourceStation, destStation);
        
        //create a station info for the source files
        VehicleFileDefinition sourceVFD = 
                VehicleFileDefinition.createFromArchiveThing("TLY", sourceStation, dataDir);
        
        //rename the vbv event and tly files to be imported.
        VehicleFileDefinition destVFD = convertFiles(sourceVFD, destStation, dataDir);

        VehicleFileImport vfi = new VehicleFileImport(service);

        boolean includeTags = true;
        try{
            // A separate meter drives the file import and is completed in the finally block even
            // when importFile throws.
            WimnetProgressMeter importMeter = service.newProgressMeter(this, user);
            try{
                PerformanceTimer performanceTimer = new PerformanceTimer(this);
                RecordedDataTypes dataTypes = new RecordedDataTypes();
                // Only the tally flag is set on the data types, which reach importFile as a
                // string.
                dataTypes.hasTallies = true;
                vfi.importFile(
                        user, 
                        destVFD, 
                        true, 
                        true, 
                        true, 
                        includeTags, 
                        destStation.failOnTallyClockFaults(), 
                        false,
                        false, 
                        null,//client tallies folder 
                        -1,//restrict file count 
                        dataTypes.toString(),//dataTypesStr 
                        "archive",//sPSStatus 
                        false, //ifSet 
                        new double[2],//axle threshold
                        null,  
                        0.0, 
                        0, 
                        performanceTimer,//PerformanceTimer 
                        importMeter);//ProgressMeter
            }finally{
                importMeter.completed();
            }
        }catch(Exception ex){
            //move the files back to their source names
            convertFiles(destVFD, sourceStation, dataDir);
            // By this point the files carry the source names again and the locid values have been
            // rewritten from the source station; rethrowing lets importToServer record the failure
            // for this station.
            throw ex;
        }

    }
    
    /**
     * Reset one property in a properties file
     * 
     * @param inf
     * @param name
     * @param value
     * @throws Exception 
     */
    public static void changeProp(File inf, String name, String value) throws Exception{
        // Loads the whole file, sets one key and rewrites the file in place with Properties.store,
        // which keeps the other keys but writes the given header comment and a timestamp line
        // instead of the original comments and key order.
        Properties props = PropertiesIO.load(inf);
        props.setProperty(name, value);
        FileOutputStream fos = new FileOutputStream(inf);
        try{
            props.store(fos, "MODIFIED BY THE ARCHIVE IMPORTER");
        }finally{
            fos.close();
        }
        
    }
        
    /**
     * Renames the vbv, tly, event and information files to the names of the destination
     * station. The information files are edited to have the correct location id.
     * 
     * @param sourceVFD
     * @param destStation 
     * @param dataDir
     */
    private VehicleFileDefinition convertFiles(VehicleFileDefinition sourceVFD, TrafficMonitoringStation destStation, File dataDir) throws Exception{
        // Destination names are derived the same way as the source names: from the "TLY" type, the
        // destination station and the same data directory.
        VehicleFileDefinition result = 
                VehicleFileDefinition.createFromArchiveThing("TLY", destStation, dataDir);
        
        for(int i = 0; i < destStation.size();i++){
            File sF = null;
            File dF = null;
            
            // The location ID is worked out before renaming, using the station held by the source
            // definition.
            int destLocId = getDestLocId(sourceVFD.getStation(), destStation, i);
            
            sF = new File(sourceVFD.getVehFile(i));
            dF = new File(result.getVehFile(i));
            // Vehicle and event files are optional (a failed rename is ignored), while tally and
            // information renames throw, so those two files must exist for every location.
            assertRenameTo(sF, dF, false);
            
            sF = new File(sourceVFD.getTallyFile(i));
            dF = new File(result.getTallyFile(i));
            assertRenameTo(sF, dF, true);
            
            sF = new File(sourceVFD.getEventFile(i));
            dF = new File(result.getEventFile(i));
            assertRenameTo(sF, dF, false);
            
            sF = new File(sourceVFD.getInfoFile(i));
            dF = new File(result.getInfoFile(i));
            assertRenameTo(sF, dF, true);
            
            // Both edits go to the renamed information file; for a destination location with ID 12
            // the file ends up holding locid=12.
            workAroundBugInExport(dF);
            //in the file change the locid id
            changeProp(dF, "locid", Integer.toString(destLocId));
        }
        return result;
    }
    
    /**
     * If numfilevehs is missing or 0 in the information file, it is reset
     * to the value of numdbvehs.
     * 
     * @param dF 
     */
    private void workAroundBugInExport(File dF) throws Exception{
        // A value of "0" is treated like a missing key; for example numfilevehs=0 with
        // numdbvehs=250 becomes numfilevehs=250, while numfilevehs=17 is left alone.
        Properties p = PropertiesIO.load(dF);
        String getFileVehs = p.getProperty("numfilevehs");
        if (getFileVehs != null){
            if (getFileVehs.equals("0")){
                getFileVehs = null;
            }
        }
        if (getFileVehs == null){
            String getDBVehs = p.getProperty("numdbvehs");
            changeProp(dF, "numfilevehs", getDBVehs);
        }
    }
    
    /**
     * File.renameTo signals failure only by returning false; the flag chooses between throwing an
     * IOException naming both absolute paths and carrying on silently.
     */
    public static void assertRenameTo(File sF, File dF, boolean throwExceptionOnError) throws Exception{
        if (!sF.renameTo(dF)){
            if (throwExceptionOnError){
                String message = "Could not rename: " + 
                        sF.getAbsolutePath() + 
                        " to " + 
                        dF.getAbsolutePath();
                throw new IOException(message);
            }
        }
    }
    
    
    /**
     * Determine if the two TrafficMonitoringStation have matching locations
     * @param sourceStation
     * @param destStation
     * @throws Exception 
     */
    private void assertStationsAreTheSame(TrafficMonitoringStation sourceStation, TrafficMonitoringStation destStation) throws Exception{
        
        // A one-location source is accepted against a destination of any size; otherwise the
        // counts must be equal, so 2 against 2 passes and 2 against 3 throws.
        if (sourceStation.size() != 1 && sourceStation.size() != destStation.size()){
            throw new Exception("Source and destination station have " +
                    "different numbers of locations: "
                    + sourceStation.size() +
                    " <> " +
                    destStation.size());
        }
        
        // Each source logging position is mapped in advance so that a mismatch stops the import
        // before any file is touched.
        if (sourceStation.size() > 1){
            for(int i = 0; i < sourceStation.getLoggingPositions().size();i++){
                //these calls will throw an exception if the dest cannot be matched.
                getDestLocId(sourceStation, destStation, i);
            }
        }
        
    }
    
    /**
     * 
     * @param sourceStation
     * @param destStation
     * @param sourceIndex
     */
    private int getDestLocId(TrafficMonitoringStation sourceStation, TrafficMonitoringStation destStation, int sourceIndex) throws Exception{
        int result = -1;
        // A single-location source maps every index to the destination's first location, whatever
        // its direction or lane.
        if (sourceStation.size() == 1){
            //exported from a single carriageway for a two way carriage way
            //this is allowed.
            result = destStation.getPosition(0).getId();
        }else{
            // Otherwise the destination location is chosen by the source location's direction and
            // lane number, so both stations must use the same direction and lane pairs.
            int dirTo = sourceStation.getPosition(sourceIndex).getDirection(true);
            
            int lane = sourceStation.getPosition(sourceIndex).getLaneAsInt();
            
            result = destStation.getPositionFromDirTo(dirTo, lane).getId();
        }
        return result;
    }
    
    @Override
    public String toString() {
        // Fixed label for this instance, which is passed as owner to the lock manager, the
        // progress meter and the performance timer.
        return "archiveimporter";
    }
}
