/*
 * Serves as the entry point of the import wizard. Each public action builds an OperationSelection
 * and an operation enum value and passes them to operate, which creates an
 * ImportStationWizardOperation for the selection's job and runs it with a progress sink that does
 * nothing. storeNewInput starts a job: it refuses a file name already used by another job,
 * allocates a key, creates the directories, writes initial metadata, reads the raw stations with
 * the given SiteReader, writes them, and stores the updated metadata again. getJob builds a new
 * ImportJob on each call, and all state lives on disk.
 */
package com.wellalin.traffic.actions.importwizard;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.tagext.laf.SiteHTMLListWidget;

import java.io.File;
import java.util.List;

/**
 * Supports processes concerned with importing station information into the database
 */
public class ImportStationWizard {
   private WimnetServiceImpl service;

   public ImportStationWizard(WimnetServiceImpl service) {
      this.service = service;
   }

   public void editStationProperty(User user, long key, String stationID, StationFieldEnum field, String newValue) throws Exception {
      OperationProgress progress = new SimpleOperationProgress();
      // The station ID is also the base name of the station's files, so changing it goes through
      // renamestationid instead of editfield; both operations receive {field, newValue}.
      if (field == StationFieldEnum.stationId) {
         OperationSelection selection = OperationSelection.create(key, OperationSelection.OperationSelectionEnum.onestation, stationID, this);
         operate(user, ImportStationWizardOperation.ImportStationWizardOperationEnum.renamestationid, selection, new Object[] {field, newValue}, progress);
      } else {
         OperationSelection selection = OperationSelection.create(key, OperationSelection.OperationSelectionEnum.onestation, stationID, this);
         operate(user, ImportStationWizardOperation.ImportStationWizardOperationEnum.editfield, selection, new Object[] {field, newValue}, progress);
      }
   }

   public void deleteStation(User user, long key, String clientID) throws Exception {
      OperationProgress progress = new SimpleOperationProgress();
      OperationSelection selection = OperationSelection.create(key, OperationSelection.OperationSelectionEnum.onestation, clientID, this);
      operate(user, ImportStationWizardOperation.ImportStationWizardOperationEnum.deletestation, selection, null, progress);
   }

   public void deleteWizard(User user, long key) throws Exception {
      OperationProgress progress = new SimpleOperationProgress();
      // A whole-job operation uses the "all" selection with no station ID.
      OperationSelection selection = OperationSelection.create(key, OperationSelection.OperationSelectionEnum.all, null, this);
      operate(user, ImportStationWizardOperation.ImportStationWizardOperationEnum.deletewiz, selection, null, progress);
   }

   public void postWizard(User user, long key) throws Exception {
      OperationProgress progress = new SimpleOperationProgress();
      OperationSelection selection = OperationSelection.create(key, OperationSelection.OperationSelectionEnum.all, null, this);
      operate(user, ImportStationWizardOperation.ImportStationWizardOperationEnum.importjob, selection, null, progress);
   }

   public List<Long> getCurrentJobs(String userName) {
      return ImportStationFiles.getCurrentImportKeysForUser(userName, service.getConfiguration().getImportWizardDir());
   }

   public ImportJob getJobFromStationFilename(String stationFilename) {
      // Passing null still scans every numeric job directory under the wizard home.
      List<Long> keys = getCurrentJobs(null);
      for (Long key : keys) {
         try {
            ImportJob job = getJob(key);
            ImportMetaData data = job.loadMetaData();
            // The match ignores case, so "Sites.CSV" finds a job created from "sites.csv"; a job
            // whose metadata fails to load, or has no file name, throws here and is skipped.
            if (data.fileName.equalsIgnoreCase(stationFilename)) return job;
         } catch (Exception e) {
            // can ignore... file not in correct format?
            continue;
         }
      }
      return null;
   }

   /**
    * Give a file of station and evaluate what needs to be done to store this data
    * on the database server.
    * A job key is created to hold the result of this evaluation.
    */
   public void storeNewInput(User user, File rawStations, String format, SiteReader reader, String [] userParams, String desc, String contractID) throws Exception {
      ImportJob existingJobFromFile = getJobFromStationFilename(rawStations.getName());
      if (existingJobFromFile != null) {
         // The message includes the key of the job that already holds this file name.
         throw new Exception("This file exists: " + rawStations.getName() + " Entered: " + existingJobFromFile.key);
      }
      long key = service.uniqueId();
      ImportJob job = getJob(key);
      ImportStationFiles f = job.getFiles();
      // True means the key's directory was created now; false means it already existed, so its
      // stored metadata is loaded and new stations are added to its counters.
      boolean isNew = f.mkdirs();
      ImportMetaData result = new ImportMetaData();
      if (isNew) {
         result.fileName = rawStations.getName();
         result.timeOfImport = System.currentTimeMillis();
         result.userName = user.getName();
         result.description = desc;
         result.contractID = contractID;
         result.importStatus = ImportStatus.initiating;
         result.fileFormat = format;
         result.country = "";
         result.state = "";
         result.regionName = SiteHTMLListWidget.getPrimaryRegionLevelName(user);
         // The metadata is stored before the raw file is read, so the job directory has valid
         // metadata even if reading or writing the stations fails afterwards.
         result.store(f.getMetaData());
      } else {
         result.load(f.getMetaData());
      }
      StationList stations = reader.read(rawStations, userParams);
      // Updates the record and unnumbered-station counts in result before it is stored again
      // below.
      job.addStations(stations, user, result);
      result.importStatus = ImportStatus.initiated;
      // The job's center is taken from the parsed stations and overwrites the stored center on the
      // second store.
      double[] ll = stations.getCenter();
      result.centerLL[0] = ll[0];
      result.centerLL[1] = ll[1];
      result.store(f.getMetaData());
   }

   public ImportJob getJob(long key) {
      // Every call builds a new ImportJob, so state is shared only through the files on disk.
      return new ImportJob(service, key);
   }

   public final void operate(User user, ImportStationWizardOperation.ImportStationWizardOperationEnum opID, OperationSelection selection, Object[] inputData, OperationProgress progress) throws Exception {
      // The operation acts on the job carried by the selection; inputData is null for the delete
      // and post actions.
      ImportStationWizardOperation op = ImportStationWizardOperation.create(selection.job, opID, user, this);
      op.operate(selection, inputData, progress);
   }


   /**
    * Drops every callback, so the convenience methods report no progress or messages, and only
    * exceptions thrown out of operate reach the caller.
    */
   private class SimpleOperationProgress implements OperationProgress {
      public void receiveProgress(ImportStationWizardOperation caller, int recordID) throws InterruptedException {
      }

      public void status(String value1, String value2) throws InterruptedException {
      }

      public void error(String param, Exception ex) {
      }

      public void setProgressTarget(long total) {
      }

      public void addUserMessage(String stationID, String value) {
      }
   }
}
