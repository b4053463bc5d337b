/*
 * Implements 'loadgcfile', which loads one named file from a data source's source folder. It finds
 * the data source by its description, decodes the file as raw text traffic data, and takes the
 * station ID from the file name. It then hands a FileInfo to the data source's process, but only
 * when that file's status is WAITING. It returns "ok" after processing, or a message when the file
 * is already loaded.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;

public class DatasourceLoadGCFile extends WellalinSystemCommand {

  @Override
  protected void initInfo(WellalinSystemCommandInfo result) {
    result.command = "loadgcfile";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Loads one SOLVEDEX file in a Datasource";
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    
    String dsDescription = command.getParam(0);
    String fileName      = command.getParam(1);
    DataSource ds = getService().getDataloader().getDataSourceFromDescription(dsDescription);
    
    File file = new File(ds.getProps().getSourceFolder(), fileName);
    // The decoded result is discarded; this only parses the file before any load step runs.
    RawTrafficDataFileTXTDecoder.loadFromFile(file, false);
    
    RawTrafficDataFilename rtdfn = new RawTrafficDataFilename(file.getName());
    String stationID = rtdfn.getStationID();
    
    PerformanceTimer performanceData = new PerformanceTimer(this);
    // The file path is given relative to the same source folder, with a leading separator, that
    // was used to locate the file above.
    FileInfo fi = new FileInfo(ds.getProps().getSourceFolder(), File.separator + fileName);

    fi.setLoggerIdDateInFileName(stationID, TimeUtils.now(true), null);
    // Any status other than WAITING returns a message and leaves the file unprocessed.
    if(fi.getStatus() == TrafficDataFile.EnumLoadStatus.WAITING) {
      ds.process(env.getUser(), fi, ds.getTempDirectory(), performanceData, meter);
    } else {
      return "File " + fileName + " is already loaded";
    }
    
    return "ok";
  }
  
  @Override
  public void printHelpUsage(User user, MonitorDisplay out) {
    out.printCommandSyntax(getCommand(), "dsdescription,filename");
    
    out.printHelpParameter("dsdescription", ParamRequiredStatus.always, "Datasource Description");
    out.printHelpParameter("filename", ParamRequiredStatus.always, "Name of the file to load");
    
    // These are sample values for the help example only.
    String ds = "2018 Short Term Class";
    String fileName = "1234_201809120000_0.txt";
    
    out.printExample(getCommand(), ds + "," + fileName, "Loads file " + fileName + " in Datasource " + ds, null);
  }
}
