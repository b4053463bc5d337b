/*
 * Maps one job directory onto a fixed layout: metadata.txt, original.dat and a stations
 * subdirectory holding <id>.xml, <id>.survey and <id>.work files that share a base name. Station
 * IDs are derived from the .xml names alone. Every per-station path is built by stationsDirFile,
 * which rejects IDs that would resolve outside the stations directory. Work-done state is kept as
 * Properties, and select and unselect read it, change the selected flag and write it back. A
 * static helper lists job keys from the numeric directory names under the wizard home.
 */
package com.wellalin.traffic.actions.importwizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Anchors the reference to files that support import processes
 */
// Note all methods refer to station file ID not clientID
public class ImportStationFiles {

   /**
    * The job directory; every path this class returns is built relative to it.
    */
   private File home;

   public ImportStationFiles(File projectHome) {
      this.home = projectHome;
   }

   /**
    * Contents go before their directories because File.delete does not remove a non-empty
    * directory: the station files first, then the stations directory, the metadata and finally
    * home.
    */
   public void delete() {
      for (String sid : getStationIDs()) {
         deleteStationFile(sid);
      }
      getStationsDir().delete();
      getMetaData().delete();
      home.delete();
   }
   public File getMetaData() {
      return new File(home, "metadata.txt");
   }

   public File getStationsDir() {
      return new File(home, "stations");
   }

   public File[] getStationFiles() {
      return getStationsDir().listFiles();
   }

   public List<String> getStationIDs() {
      ArrayList<String> result = new ArrayList<String>();
      // Null when the stations directory does not exist, in which case an empty list is returned.
      String[] fileNames = getStationsDir().list();
      if (fileNames != null) {
         for (String fn : fileNames) {
            // Only .xml names become IDs, so "A12.xml" yields "A12" while A12.survey and A12.work
            // are skipped; the substring drops the four characters of ".xml".
            if (fn.endsWith(".xml")) {
               result.add(fn.substring(0,fn.length()-4));
            }
         }
      }
      return result;
   }

   public File getStationFile(String stationid) {
      // add extension to ID and look for it.
      return stationsDirFile(stationid, ".xml");
   }

   private File stationsDirFile(String stationid, String extension) {
      File dir = getStationsDir();
      File f = new File(dir, stationid + extension);
      try {
         // Comparing canonical paths rejects IDs such as "../x" or "a/b" whose file would not sit
         // directly in the stations directory.
         if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
            throw new IllegalArgumentException("Invalid station id: " + stationid);
         }
      } catch (IOException e) {
         // An IOException during canonical resolution is also reported as an invalid ID.
         throw new IllegalArgumentException("Invalid station id: " + stationid, e);
      }
      return f;
   }

   public File getSurveyFile(String stationid) {
      // file extension = '.survey' does not match other files
      return stationsDirFile(stationid, ".survey");
   }

   public File getStationWorkDoneFile(String stationid) {
      // file extension = '.work' does not match other files
      return stationsDirFile(stationid, ".work");
   }

   public ImportStationWorkDone getStationWorkDone(String stationid) throws Exception {
      ImportStationWorkDone result = new ImportStationWorkDone();
      File f = getStationWorkDoneFile(stationid);
      // A missing file gives the defaults without creating anything on disk.
      if (!f.exists()) {
         return result;
      }
      FileInputStream fis = new FileInputStream(f);
      try {
         Properties props = new  Properties();
         props.load(fis);
         result.fromProperties(props);
      } finally {
         fis.close();
      }
      return result;
   }

   public void saveStationWorkDone(String id, ImportStationWorkDone result) throws Exception {
      Properties props = result.toProperties();
      // Each save replaces the whole .work file with the current properties.
      FileOutputStream fos = new FileOutputStream(getStationWorkDoneFile(id));
      try {
         props.store(fos, null);
      } finally {
         fos.close();
      }
   }

   public void select(String id) throws Exception {
      ImportStationWorkDone wd = getStationWorkDone(id);
      // Reading first keeps the other work-done fields intact when only the flag changes.
      wd.selected = 1;
      saveStationWorkDone(id, wd);
   }

   /** unselect: wd.selected = 0 **/
   public void unselect(String id) throws Exception {
      ImportStationWorkDone wd = getStationWorkDone(id);
      wd.selected = 0;
      saveStationWorkDone(id, wd);
   }
   
   public File getOriginalFile() {
      return new File(home, "original.dat");
   }

   public boolean mkdirs() {
      // Also creates the job directory; the result is true only when the directory was created by
      // this call, and false if it already existed.
      return getStationsDir().mkdirs();
   }

   public void renameStationFile(String fromID, String toID) {
      File fromFile = getStationFile(fromID);
      File toFile = getStationFile(toID);
      boolean result = fromFile.renameTo(toFile);
      // The .work and .survey files are moved only after the .xml rename succeeds; their own
      // rename results are not checked, so a file that is absent simply stays absent.
      if (result) {
         fromFile = getStationWorkDoneFile(fromID);
         toFile = getStationWorkDoneFile(toID);
         fromFile.renameTo(toFile);

         fromFile = getSurveyFile(fromID);
         toFile = getSurveyFile(toID);
         fromFile.renameTo(toFile);
      }
   }

   public boolean deleteStationFile(String clientID) {
      getSurveyFile(clientID).delete();
      getStationWorkDoneFile(clientID).delete();
      // The return value reflects only the .xml deletion.
      return getStationFile(clientID).delete();
   }

   public static List<Long> getCurrentImportKeysForUser(String user, File wizardHome) {
      ArrayList<Long> result = new ArrayList<Long>();
      File[] files = wizardHome.listFiles();
      // listFiles gives null when wizardHome is missing or is not a directory.
      if (files == null) {
         return result;
      }
      for (File f : files) {
         if (f.isDirectory()) {
            try {
               // Only directories with numeric names count, so "123" yields 123 while "tmp" and
               // plain files are skipped.
               result.add(Long.parseLong(f.getName()));
            } catch (Exception e) {
               continue;
            }
         }
      }
      return result;
   }
}
