/*
 * Implements 'dbstats', which reports on the VBV databases that the registry lists, in one of
 * three formats chosen by the first parameter, with sizes as the default. sizes prints a vehicle
 * count for each database and a total. days runs a data availability report for each database and
 * prints one number per histogram category, under a header taken from the first database. analyze
 * writes a client-side PAU script to the console, with a size comment and an analysis command for
 * each core database and each VBV database file that exists. The progress meter is aimed at the
 * number of VBV databases and moves forward per database.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.DBRegistry;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.impl._DataAvailabilityReport;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.math.Histogram;

import java.io.File;

public class DatabaseStats extends WellalinSystemCommand {

  /**
   * These are data source names looked up through DataSourceManager; only the analyze format uses
   * them.
   */
  private String[] CORE_DB = { "logservice", "logonservice", "messages", "wellalin", "tallies" };
  /**
   * Passed unchanged to every generated analysis command, as the last argument of
   * printClient_DBAnalyze.
   */
  private int TIME_OF_ANALYSIS = 10;
  private int TYPE_OF_ANALYSIS = 0;
  
  @Override
  protected void initInfo(WellalinSystemCommandInfo result) {
    result.command = "dbstats";
    result.visibility = CommandVisibility.ispublic;
    result.summaryInfo = "Provides statistics about traffic databases";
    result.contextInfo = "Useful for Firebird databases";
    result.shouldLog = false;
    result.printResultOnCompletion = CompletionPrintOperation.printnothing;
    result.returnValue = null;
  }
 
  @Override
  public void printHelpUsage(User user, MonitorDisplay out) {
    out.printCommandSyntax(getCommand(), "format");
    out.printHelpParameter("format", ParamRequiredStatus.notrequired, "If not specified the default is 'sizes'", "The analysis option", DatabaseStatsOption.values());
  }

  
  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
    DatabaseStatsOption format = DatabaseStatsOption.sizes;
    // Any failure here, such as a missing parameter or an unknown or wrongly cased name like
    // 'Days', silently leaves the format as sizes.
    try { format = DatabaseStatsOption.valueOf(command.getParam(0));
    } catch(Exception e) { }
    
    int[] vbvdbs = getService().getPs().getPsDBRegistry().getVBVDB();
    meter.setProgressTarget(vbvdbs.length);
    meter.setAddProgressUpdatesToHistory(false);
    
    // Execute the task
    switch(format) {
      case sizes:
        showVBVSizes(vbvdbs, meter, out); 
        break;
      case days:
        showVBVDays(vbvdbs, meter, out);
        break;
      case analyze:
        showPAUAnalyze(vbvdbs, TYPE_OF_ANALYSIS, meter, out);
        break;
      default:
        break;
    }
    return null;
  }
  
  
  private void showPAUAnalyze(int[] vbvdbs, int TYPE_OF_ANALYSIS, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
    PAURawDataWriter writer = new PAURawDataWriter();    
    writer.setAddress(out.getPW());
    writer.setOptions(false, false, "Client-side PAU script to analyze all Firebird databases for faults");
    writer.init(null);
    
    writer.printComment("Save this script to a PAU text file (eg C:\\db_analyze.pau) and run it using the Client-side PAU with the command: 'script C:\\db_analyze.pau'");
    writer.printComment("You should first shut down Wellalin Traffic server, but ensure Firebird/Interbase is still running");
    
    // Add the core databases
    for(int x=0; x < CORE_DB.length; x++) {
      // Core databases have no station, so their size comment leaves out the station ID.
      printOneAnalyze(DataSourceManager.getJdbc(CORE_DB[x]), null, TYPE_OF_ANALYSIS, writer);
    }
    
    // Add the VBV databases
    meter.setProgressTarget(vbvdbs.length);
    for(int i=0; i<vbvdbs.length; i++) {
      meter.progress(i);
      DBRegistry reg = getService().getPs().getPsDBRegistry().getDB(vbvdbs[i]);
      // Databases whose file is missing get a comment line in the script instead of an analysis
      // command.
      if (reg.getIBFile().exists()) {      
        // The registry name must be a numeric location ID; parseInt throws on anything else and
        // ends the whole command.
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, Integer.parseInt(reg.getName()), true);
        printOneAnalyze(reg.getIBFile(), station.getClientID(), TYPE_OF_ANALYSIS, writer);
      } else {
        writer.printComment("File does not exist: " + reg.getIBFile().getAbsolutePath());
      }
    }
  }
  
  private void printOneAnalyze(JdbcManager jdbc, String stationId, int TYPE_OF_ANALYSIS, PAURawDataWriter out) {
    // jdbc:firebirdsql://localhost:3055/C:/wimnet/SAirTrafficDatabase.FDB
    String property = jdbc.getUrl();
    // In the example URL, index1 points at '//', and index2 is the '/' after 'localhost:3055'; the
    // substring after it is 'C:/wimnet/SAirTrafficDatabase.FDB'.
    int index1 = property.indexOf("//");
    int index2 = property.indexOf("/", index1+2);
    File dbF = new File(property.substring(index2+1));
    printOneAnalyze(dbF, stationId, TYPE_OF_ANALYSIS, out);
  }
  
  private void printOneAnalyze(File dbF, String stationId, int TYPE_OF_ANALYSIS, PAURawDataWriter out) {
    if (stationId != null) {
      // The size uses integer division by 1000, not 1024, so a 2,500-byte file shows as 2.
      out.printComment("size (kb): " + (dbF.length()/1000) + " station: " + stationId);
    } else {
      out.printComment("size (kb): " + (dbF.length()/1000));
    }
    out.printClient_DBAnalyze(dbF.getAbsolutePath(), TYPE_OF_ANALYSIS, TIME_OF_ANALYSIS);
  }

  private void showVBVSizes(int[] vbvdbs, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
    long total = 0;
    out.println("VBV databases");
    out.println("locid vehiclecount");
    out.println("--------------");
    for(int i=0; i<vbvdbs.length; i++) {
      meter.progress(i);
      try {
        int totalVehicles = getService().getPs().getPsVehicle().countVehicles(vbvdbs[i]);
        out.println(vbvdbs[i] + " " + totalVehicles);
        total += totalVehicles;
      } catch(Exception ex) {
        // A database that fails to count shows as '-0' and adds nothing to the total; the loop
        // then carries on with the next database.
        out.println(vbvdbs[i] + " -0");
      }
    }
    out.println("--------------");
    out.println("total " + total);
  }  
  
  private void showVBVDays(int[] vbvdbs, WimnetProgressMeter meter, MonitorDisplay out) throws Exception {
    // With an empty list there would be no histogram to build a header from, so the method prints
    // an error and returns early.
    if(vbvdbs.length == 0) { out.printError("There are no per-vehicle databases"); return; }
    for(int i=0; i<vbvdbs.length; i++) {    
      _DataAvailabilityReport r = new _DataAvailabilityReport();
      // Each report gets its own meter, tied to the command's meter ID, and that meter is
      // completed in finally even if the report fails.
      WimnetProgressMeter reportMeter = super.getService().newProgressMeter(r, meter.getUser(), null, meter.getId());
      reportMeter.setAddProgressUpdatesToHistory(false);
      try {
        r.setMeter(reportMeter);
        HistogramReportResult result = r.getAll(new int[] { vbvdbs[i]});
        // The header comes from the first database's histogram, so later rows assume they have the
        // same categories in the same order.
        if(i == 0) { showHeaderForDays(result.getHistogram(), out); }
        StringBuilder line = new StringBuilder();
        line.append(vbvdbs[i]);
        for(int year = 0; year < result.getHistogram().size(); year++) {
          line.append(' ');
          line.append(result.getHistogram().getCategory(year).getNumber());
        }
        out.println(line.toString());
        meter.progress(i);
      } finally {
        reportMeter.completed();
      }
    }
  }
  
  private void showHeaderForDays(Histogram h, MonitorDisplay out) {
    StringBuffer line = new StringBuffer("locid");
    for(int year = 0; year < h.size(); year++) {
      line.append(' ');
      // Each column heading is the lower bound of its category, cast to int.
      line.append((int)h.getCategory(year).getLow());
    }
    out.println("VBV days");
    out.println(line.toString());
    out.println("--------------");
  }
  
  /**
   * The constant names are the accepted values of the format parameter, and printHelpUsage lists
   * them with their descriptions.
   */
  enum DatabaseStatsOption implements NameDescriptionInterface {
    sizes("Prints the number of vehicles in each VBV database file"),
    days("Print the number of days of data in each year"),
    analyze("Generates a PAU client-side analysis script that will analyze all databases for possible faults");
    ;
    
    private String desc;
    private DatabaseStatsOption(String d) { desc = d; }
    
    @Override
    public String getId() { return name(); }
    
    @Override
    public String getDescription() { return desc; }
  };
}
