package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class _DeleteFile extends WIMNetAction
{
    /**
     * <p> Delete the file with the fileid attribute. </p>
     */
    @Override
    public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        long fileid = request.assertLong("fileid");
        boolean removeRawTrafficData = true;
        boolean turnOffDatasource = true; 
        boolean deleteRawFile = false;
        
        doProcess(request.getUser(), fileid, removeRawTrafficData, turnOffDatasource, deleteRawFile, meter);
        
        return "ok";
    }
    
    /**
     * Delete a single file by its file id.
     * @param user
     * @param fileid
     * @param removeRawTrafficData
     * @param turnOffDatasource
     * @param deleteRawFile
     * @param meter
     * @return the deleted file
     * @throws Exception 
     */
    public TrafficDataFile doProcess(User user, long fileid, boolean removeRawTrafficData, boolean turnOffDatasource, boolean deleteRawFile, WimnetProgressMeter meter) throws Exception
    {
        PsFileControl psfc = getWimnetService().getPs().getPsFileControl();
        TrafficDataFile importFile = psfc.getImportFile(fileid);
        if (turnOffDatasource)
        {
            try 
            {
                getWimnetService().getDataloader().toggleStatus(importFile.getDatasourceName(), DataSourceProperties.DSStatus.stopped);
            }
            catch (Exception ignoreError) {}
        }
        TrafficDataFileList list = new TrafficDataFileList();
        list.addFile(importFile);
        deleteFiles(list, removeRawTrafficData, deleteRawFile, user, meter);
        return importFile;
    }
    
    /**
     * Delete all the files in a datasource.
     * @param datasourceId
     * @throws Exception 
     */
    public int deleteByDatasource(String datasourceId, boolean removeRawTrafficData, boolean deleteRawFiles, User user, WimnetProgressMeter meter) throws Exception
    {
        meter.action("Searching for files", datasourceId);
        PsFileControl psfc = getWimnetService().getPs().getPsFileControl();
        TrafficDataFileList filesToDelete = psfc.getFilesByDatasource(datasourceId, true, false, meter);
        meter.action("Delete files found in "+datasourceId, filesToDelete.size());
        deleteFiles(filesToDelete, removeRawTrafficData, deleteRawFiles, user, meter);
        return filesToDelete.size();
    }
    
    
    /**
     * Delete a single raw file using the datasource and full filename. 
     * @param datasourceId
     * @param offsetAddress
     * @throws Exception 
     */
    public boolean deleteOneFileByDatasource(String datasourceId, String offsetAddress, User user) throws Exception
    {
        // Whether the file has been loaded into the system is not checked yet.
        boolean hasBeenLoaded = false;
        
        if (hasBeenLoaded)
        {
        }
        else
        {
            DataSource ds = getWimnetService().getDataloader().getDataSource(datasourceId);
            return ds.deleteRawFile(offsetAddress);
        }
        return false;
    }
    

    /**
     * Delete many files by file id.
     * @param fileIds
     * @param filterForYearStart
     * @throws Exception 
     */
    public int deleteFiles(long[] fileIds, int filterForYearStart, boolean unloadRawTrafficData, boolean deleteRawFiles, User user, WimnetProgressMeter meter) throws Exception
    {
        meter.action("Searching for files", fileIds.length);
        meter.setAddProgressUpdatesToHistory(false);
        meter.setProgressTarget(fileIds.length);
        
        int count = 0;
        PsFileControl psfc = getWimnetService().getPs().getPsFileControl();
        TrafficDataFileList filesToDelete = new TrafficDataFileList(); // Temporary list.

        for (long fileId : fileIds)
        {
            TrafficDataFile tdf = psfc.getImportFile(fileId);
            if (filterForYearStart>0)
            {
                if (TimeUtils.getYear(tdf.getFirstTime()) == filterForYearStart)    
                {
                    filesToDelete.addFile(tdf);
                }
            }
            else
            {
                filesToDelete.addFile(tdf);
            }
            meter.progress(count++);
        }
        meter.progress(0L);
        deleteFiles(filesToDelete, unloadRawTrafficData, deleteRawFiles, user, meter);
        return filesToDelete.size();
    }
    
    /**
     * Delete the tallies, vehicles, QC summaries and file references of the given files,
     * and remove them from their datasources.
     * @param filesToDelete
     * @param removeRawTrafficRecords
     * @param deleteRawFiles
     * @param user
     * @param meter
     * @throws Exception 
     */
    public void deleteFiles(TrafficDataFileList filesToDelete, boolean removeRawTrafficRecords, boolean deleteRawFiles, User user, WimnetProgressMeter meter) throws Exception
    {
        if (filesToDelete.size() == 0) return;

        WimnetProgressMeter.MeterCounter counter = meter.createCounter(10);
        // Lock the data loader so that no updates from the datasources happen.
        getWimnetService().getLockManager().lock(LockableOperation.dataloader, null, meter);
        try
        {
            if (removeRawTrafficRecords)
            {
                PsVehicleTallies.PsDeleteTallies psT = getWimnetService().getPs().getPsVehicleTallies().getDeleter(user);
                try 
                {
                    int[] allLocIds = filesToDelete.locationIds();
                    meter.action("Removing tallies from locations", allLocIds.length);
                    ArrayList<ImportFile> ifs = filesToDelete.getChannelFilesForLocIds(allLocIds);
                    counter.setProgressTarget(ifs.size());
                    for (ImportFile importFile : ifs)
                    {
                        psT.deleteNextBlock(importFile.getLocId(), importFile.getStartTallyId(), importFile.getEndTallyId());    
                        counter.add();
                    }
                }
                finally
                {
                    psT.close();
                }

                // Indicate progress for this section.
                counter.reset("Removing Vehicle Records");
                counter.setProgressTarget(filesToDelete.size());

                PsVehicle psVeh = getWimnetService().getPs().getPsVehicle();
                for (int f = 0; f < filesToDelete.size(); f++)
                {
                    try
                    {
                        TrafficDataFile importFile = filesToDelete.getFile(f);
                        ImportFile[] ifs = importFile.getChannelFiles();
                        for (int i = 0; i < ifs.length; i++)
                        {
                            ImportFile iff = ifs[i];
                            // Delete vehicles
                            psVeh.deleteVehiclesById(user, iff.getLocId(), iff.getStartVehId(), iff.getVehiclesInDatabase());
                        }
                    }
                    catch (SQLException ex) {} //Ignore table not exists error.
                    counter.add();
                }
            }

            // Indicate progress for this section.
            counter.reset("Removing QC Summaries");
            counter.setProgressTarget(filesToDelete.size());

            // Remove the quality control values from the database.
            for (int f = 0; f < filesToDelete.size(); f++)
            {
                TrafficDataFile importFile = filesToDelete.getFile(f);
                getWimnetService().getPs().getPsQuality().deleteDSFile(user, importFile.getSiteId(), importFile.getStationId(), importFile.getFirstTime(), importFile.getOffsetAddress());
                counter.add();
            }

            // Indicate progress for this section.
            counter.reset("Resetting Surveys to waiting");
            List<Integer> surveyIDs = filesToDelete.getSurveyIDs();
            if (surveyIDs.size()>0)
            {
                getWimnetService().getPs().getPsSurveySchedule().updateSurveysStatus(user, surveyIDs, TrafficSurveyStatus.STATUS_WAITING);
            }
            
            // Indicate progress for this section.
            counter.reset("Removing File References");

            // Remove the file references from the database.
            PsFileControl psfc = getWimnetService().getPs().getPsFileControl();
            psfc.deleteFiles(user, filesToDelete.getIds());

            // Indicate progress for this section.
            counter.reset("Removing References in Datasources");

            DataLoader dataLoader = getWimnetService().getDataloader();
            Set<String> names = filesToDelete.getDatasourceNames();
            counter.setProgressTarget(names.size());

            for (String dsName : names)
            {
                DataSource ds = null;
                
                try {ds = dataLoader.getDataSource(dsName); } catch (Exception ignoreDoesNotExist) {}
                if (ds != null)
                {
                    DataSourceProperties.DSStatus currentStatus = ds.getProps().getStatusEnum();
                    if (currentStatus != DataSourceProperties.DSStatus.stopped)
                    {
                        dataLoader.toggleStatus(dsName, DataSourceProperties.DSStatus.stopped);
                    }
                    TrafficDataFileList f = filesToDelete.getDatasourceFiles(dsName);
                    
                    dataLoader.deleteFiles(ds, f, deleteRawFiles, false);
                    counter.add();
                }
            }
        }
        finally
        {
            // Release the data loader lock so that updates from the datasources can continue.
            getWimnetService().getLockManager().unlock(LockableOperation.dataloader, null);
        }
    }
    
    /**
     * Clear all stations in a station group.
     * @param user
     * @param stationGroupName
     * @param meter
     * @return the number of file references removed
     * @throws Exception 
     */
    public int clearStationGroup(User user, String stationGroupName, WimnetProgressMeter meter) throws Exception
    {
        int result = 0;
        StationList stations = new StationList();
        getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, true, true, -1, stations);
        meter.setProgressTarget(stations.size());
        for (int i=0; i<stations.size(); i++)
        {
            meter.progress(i);
            TrafficMonitoringStation spn = stations.get(i);
            result += clearStation(user, spn);
        }
        return result;
    }
    
    /**
     * Remove vehicles, tallies and file references of a physical station.
     * @param user
     * @param spn
     * @return the number of file references removed
     * @throws Exception 
     */
    public int clearStation(User user, TrafficMonitoringStation spn) throws Exception
    {
        if (!spn.isPhysical()) return 0;
        
        // Remove vehicles and tallies from positions.
        for (int l=0; l<spn.size(); l++)
        {
            int locid = spn.getPosition(l).getId();
            try 
            {
                getWimnetService().getPs().getPsVehicle().clear(user, locid);
            }
            catch (SQLException ignoreTableNotExist) {}
            getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByLocId(user, locid);
        }
        // Remove the file references from the database.
        return getWimnetService().getPs().getPsFileControl().deleteFilesBySite(user, spn.getId());
    }
}
