/*
 * Scans one year of QC daily report files for every station in a station group and finds files
 * that hold lines without an '=' sign. load keeps only the lines that canUse accepts and counts
 * the rest. doFix turns that count into a verdict, and when options.doFix is set, print rewrites
 * the file with just the kept lines. Progress is reported to a progress meter and per-station
 * totals go to the optional writer. canUse and doFix are protected, so a subclass can change which
 * lines are dropped and which files count as broken.
 */
package com.wellalin.traffic._migration;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FixBrokenQCFile {
   public static final int VERSION=3;

   public FixBrokenQCFile(){

   }

   /**
    * Switches read by fixFiles: with doFix left false a run only counts broken files and rewrites
    * nothing, and printEachStation controls the per-station total line.
    */
   public class FixBrokenQCFileOptions {
      public boolean doFix=false;
      public boolean printEachStation=true;
   }

   public final void fixFiles(int year, String stationGroupName, User user, PrintWriter out) throws Exception{
      // A null group name or a year of 0 ends the call before any station lookup or progress meter
      // is created.
      if (stationGroupName==null){  return;  }

      if (year==0) {
      	return;
      }
      List<Object> stationIds=WimnetWebHelper.getWimnetService().getPs().getPsSite().getStationKeys(PsSiteSingleStationSearchKey.BY_STATIONID, stationGroupName);

      WimnetProgressMeter meter=WimnetWebHelper.getWimnetService().newProgressMeter("fixbrokenqcfiles", user);
      try {
         debug(out, "Year", year);
         debug(out, "Stations", stationIds.size());

         //each station
         for (Object sid: stationIds){
            int countFixes=0;
            int totalFiles=0;

            File stationFolder=new File(new File(WimnetWebHelper.getWimnetService().getConfiguration().getQCDailyReportDir(), Integer.toString(year)), sid.toString());
            File[] allDays=stationFolder.listFiles();
            if (allDays!=null) {
               meter.action(sid.toString(), allDays.length);
               debug(out, stationFolder.getAbsolutePath(), allDays.length);

               for (File dayFolder: allDays) {
               	if (dayFolder.isDirectory()) {
                     File[] qcfiles=dayFolder.listFiles();
                     for (File qcFile: qcfiles) {
                     	if (qcFile.isFile()) {
                     	   // totalFiles counts every regular file read, while countFixes counts
                     	   // those doFix flags, whether or not they are then rewritten.
                     	   totalFiles++;
                           ArrayList<String> lines=new ArrayList<String>();
                           int numberOfProblems=load(qcFile, lines);

                           if (doFix(lines, numberOfProblems)) {
                              countFixes++;
                              if (options.doFix) {
                                 print(lines, qcFile);
                              }
                           }
                        }
                     }

                  }
               }
               if (out!=null && options.printEachStation) {
                  debug(out, sid.toString(), totalFiles + " " + countFixes);
               }
            }
         }
      } finally {
         // The meter is marked completed even when a station's files throw partway through.
         meter.completed();
      }
   }

   /**
    * Prints "operation: param" on one line, adding the colon only when both are present; with a
    * null writer nothing is printed.
    */
   private void debug(PrintWriter out, String operation, Object param){
      if (out!=null){
         if (operation!=null){
            out.print(operation);
            if (param!=null){ out.print(": ");}
         }
         if (param!=null) {  out.print(param);  }
         out.println();

         out.flush();
      }
   }

   /**
    * By default a file is broken when load dropped at least one line.
    */
   protected boolean doFix(ArrayList<String> lines, int errorsInLoading){
      return (errorsInLoading>0);
   }

   /**
    * PrintWriter(File) truncates the file first, so afterwards it holds only the kept lines, each
    * ended by the platform line separator.
    */
   private final void print(ArrayList<String> linesInFile, File f) throws Exception{
      PrintWriter out=new PrintWriter(f);
      try {
         for (String line: linesInFile){
            out.println(line);
            out.flush();
         }
      } finally {
         out.close();
      }
   }

   /**
    * Appends usable lines to the caller's list in file order and returns how many lines were
    * rejected.
    */
   private int load(File f, ArrayList<String> lines) throws Exception{
      int numberOfProblems=0;

      LineNumberReader lnr=new LineNumberReader(new FileReader(f));
      try {
         // Reads until readLine returns null at the true end of file.
         String line;
         while ((line=lnr.readLine())!=null) {
            if (canUse(line)) {
               lines.add(line.toString());
            } else {
               numberOfProblems++;
            }
         }
      } finally {
         lnr.close();
      }

      return numberOfProblems;
   }

   /**
    * A line is usable only if it contains '=', so an empty line is also rejected and counted as a
    * problem.
    */
   protected boolean canUse(String line){
      if (line==null){ return false; }
      if (line.indexOf('=')<0) { return false; }
      return true;
   }


   /**
    * One options instance per object, read by every fixFiles call on it.
    */
   public final FixBrokenQCFileOptions options=new FixBrokenQCFileOptions();
}
