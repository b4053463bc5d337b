/*
 * Ties one import job key to a directory named after that key under the configured import-wizard
 * directory, and reads and writes the job's metadata, station XML files and survey files through
 * ImportStationFiles. Stations are written with SiteXMLWriter and read back with SiteXMLParser,
 * one station per file, while surveys are stored as "hours=" and "counters=" lines that loadSurvey
 * parses back. addStations changes counters in the ImportMetaData it is given but does not store
 * it, so the caller must store the metadata afterwards.
 */
package com.wellalin.traffic.actions.importwizard;

import bias.security.User;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

/**
 * Supports processes concerned with importing station information into the database
 */
public class ImportJob {
   public final long key;
   private final ImportStationFiles files;
   private WimnetServiceImpl service;

   /**
     * @param key importJobKey that was returned by the import process
     * @see ImportStationWizard#getCurrentJobs
     * @see ImportStationWizard#storeNewInput
    */
   protected ImportJob(WimnetServiceImpl svc, long key) {
      this.key = key;
      this.service = svc;
      // The directory name is the decimal key, so key 42 maps to <importWizardDir>/42; nothing is
      // created on disk here.
      this.files = new ImportStationFiles(
            new File(service.getConfiguration().getImportWizardDir(), Long.toString(key)));
   }

   public void clear() throws Exception {
      files.delete();
   }

   public ImportStationFiles getFiles() {
      return files;
   }

   public ImportMetaData loadMetaData() throws Exception {
      ImportMetaData result = new ImportMetaData();
      // Throws if metadata.txt is missing or any of its first five lines cannot be parsed.
      result.load(files.getMetaData());
      return result;
   }

   /**
    * creates a StationList obj and adds it all the stations in files
    */
   public StationList loadStations()  {
      StationList result = new StationList();
      SiteXMLParser reader = new SiteXMLParser();
      // Lists every file in the stations directory, not only the .xml ones; it is null when that
      // directory does not exist, and the result then stays empty.
      File[] stationFiles = files.getStationFiles();
      if (stationFiles != null) {
         for (File sf : stationFiles) {
            try {
               reader.parse(sf,result);
            } catch (Exception e) {
               // ignore
            }
         }
      }
      return result;
   }

   /**
    * Writes each station to its own file and updates the counts in the metadata
    */
   public void addStations(StationList stations, User user, ImportMetaData meta) throws Exception {
      SiteXMLWriter writer = new SiteXMLWriter();
      //for each station write it to its station file
      for (TrafficMonitoringStation station : stations) {
         String id = station.getClientID();
         // Stations without a client ID take the next value of a counter held in the metadata, so
         // with the counter at 0 they become "1", "2" and so on, and a later call keeps counting
         // from where the last one stopped.
         if (id == null || id.length() == 0) {
            // no clientID therefore number the station
            meta.numberOfStationsWithNoStationID++;
            id = Integer.toString(meta.numberOfStationsWithNoStationID);
         }
         // Stations sharing a client ID map to the same file, so the later one overwrites the
         // earlier one while the record count still counts both.
         File stationFile = files.getStationFile(id);
         writer.write(stationFile, station, user);
         // Counts every station written, including numbered and overwritten ones.
         meta.initialNumberOfRecords++;
      }
   }

   public void storeStation(String stationID, TrafficMonitoringStation station, TrafficSurvey survey, User user) throws Exception {
      // An explicit stationID takes precedence over the station's own client ID, so the station
      // and survey files share one base name.
      File stationFile = files.getStationFile(stationID != null ? stationID : station.getClientID());
      File surveyFile = files.getSurveyFile(stationID != null ? stationID : station.getClientID());
      SiteXMLWriter writer = new SiteXMLWriter();
      writer.write(stationFile, station, user);
      storeSurvey(surveyFile, survey);
   }
   
   public List<String> getStationIDs() throws Exception {
      return files.getStationIDs();
   }

   public TrafficMonitoringStation loadStation(String clientID) throws Exception {
      StationList result = new StationList();
      SiteXMLParser reader = new SiteXMLParser();
      reader.parse(files.getStationFile(clientID), result);
      // Returns the first station parsed from that file.
      return result.get(0);
   }

   public TrafficSurvey loadSurvey(String clientID) throws Exception {
      File f = files.getSurveyFile(clientID);
      TrafficSurvey result = new TrafficSurvey();
      Properties p = PropertiesIO.load(f);
      // Integer.parseInt throws NumberFormatException if a key is missing, because getProperty
      // then returns null.
      result.setDurationHours(Integer.parseInt(p.getProperty("hours")));
      result.expectedNumberOfCounters = Integer.parseInt(p.getProperty("counters"));
      return result;
   }

   private void storeSurvey(File surveyFile, TrafficSurvey survey) throws Exception {
      // Creates or truncates the file, and writes the two keys that loadSurvey reads back.
      PrintWriter pw = new PrintWriter(surveyFile);
      try {
         pw.println("hours=" + survey.getDurationHours());
         pw.println("counters=" + survey.expectedNumberOfCounters);
         pw.flush();
      } finally {
         pw.close();
      }
   }
   public ImportStationWorkDone loadWorkDone(String clientID) throws Exception {
      // Yields a default ImportStationWorkDone when no .work file exists.
      return files.getStationWorkDone(clientID);
   }

   public WimnetServiceImpl getService(){
      return this.service;
   }

}
