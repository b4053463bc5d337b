package com.wellalin.traffic.actions.importwizard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Stored as one value per line; store and load must keep the same line order.
 */
public class ImportMetaData {
   public String fileName;
   public long timeOfImport;
   public String userName;
   public int initialNumberOfRecords;
   public int numberOfStationsWithNoStationID;
   public ImportStatus importStatus = ImportStatus.initiating;

   public String fileFormat;

   public int numberOfStationsWithNoCoord;
   /**
    * Two values, each written and read on its own line.
    */
   public final double[] centerLL = new double[2];

   // regions
   // any country specific region code, such as ISO3166-1-alpha-2 two-letter codes
   public String country;              // CL, DE, etc
   public String state;                // e.g. California
   public String regionName;           // region name of main region, e.g. Bavaria

   public final JobCycle jobCycle = new JobCycle();
   public String client;

   // this is a very quick way to allow raw text to be entered
   public String description;
   public String contractID;

   public Object getUserOperations() {
      return null;
   }

   public double[] getCenter() {
      return centerLL;
   }

   public enum JobCycleStage {
      entered,
      quoted,
      won,
      started,
      completed
   }

   public class JobCycle {
      /**
       * Only currentStage is stored; these dates are never written or loaded.
       */
      public HashMap<JobCycleStage, Long> dates = new HashMap<JobCycleStage, Long>();
      public JobCycleStage currentStage = JobCycleStage.entered;
   }

   public void store(File f) throws Exception {
      PrintWriter pw = new PrintWriter(f);
      try {
         // The line order is the file format. Add new values at the end, and read them inside the
         // tolerant block in load so older files still load.
         pw.println(timeOfImport);
         pw.println(notNull(userName));
         pw.println(initialNumberOfRecords);
         pw.println(numberOfStationsWithNoStationID);
         pw.println(importStatus);
         pw.println(notNull(fileName));
         // Not passed through notNull, so a null is written as "null" and reads back as the text
         // "null".
         pw.println(fileFormat);
         // region storage
         pw.println(notNull(state));
         pw.println(notNull(country));
         pw.println(notNull(regionName));
         // job cycle and client
         pw.println(jobCycle.currentStage);
         pw.println(notNull(client));
         // this is a very quick way to allow raw text to be entered
         pw.println(notNull(description));
         pw.println(centerLL[0]);
         pw.println(centerLL[1]);
         pw.println(notNull(contractID));
         pw.println();
      } finally {
         pw.flush();
         pw.close();
      }
   }

   /**
    * Null is written as an empty line, so after load it comes back as "", not null.
    */
   private Object notNull(Object o) {
      return (o != null ? o : "");
   }

   public void load(File f) throws Exception {
      BufferedReader reader = new BufferedReader(new FileReader(f));
      try {
         // The first five lines are required; a missing or bad value here throws out of load.
         timeOfImport = Long.parseLong(reader.readLine());
         userName = reader.readLine();
         initialNumberOfRecords = Integer.parseInt(reader.readLine());
         numberOfStationsWithNoStationID = Integer.parseInt(reader.readLine());
         importStatus = ImportStatus.valueOf(reader.readLine());
         // older files may lack the following lines
         try {
            fileName = reader.readLine();
            fileFormat = reader.readLine();
            // region storage/retrieval
            state = reader.readLine();
            country = reader.readLine();
            regionName = reader.readLine();
            // job cycle and client
            jobCycle.currentStage = JobCycleStage.valueOf(reader.readLine());
            client = reader.readLine();
            description = reader.readLine();
            centerLL[0] = Double.parseDouble(reader.readLine());
            centerLL[1] = Double.parseDouble(reader.readLine());
            contractID = reader.readLine();
         } catch (Exception e) {
            // ignore
         }
      } finally {
         reader.close();
      }
   }
}
