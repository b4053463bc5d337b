/*
 * Implements 'dbtabledump', which writes every row of one table in a named database to a
 * comma-separated text file in the script's temp area and returns the number of rows written.
 * doPerform stops the data loader and holds the dataloader lock for the whole dump, releasing it
 * in finally. dumpTable counts the rows to size the progress meter, then streams the rows from the
 * registry into RecordDumper. RecordDumper writes one line of field names first, then one line for
 * each record.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.PsDBRegistry;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;

public class DBTableExtract extends WellalinSystemCommand {

  @Override
  public void printHelpUsage(User user, MonitorDisplay out) {
    out.printCommandSyntax(getCommand(), "database,tablename");
  }

  @Override
  protected void initInfo(WellalinSystemCommandInfo result) {
    result.command = "dbtabledump";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Extracts a table";
    result.contextInfo = "Use this when you want to make an SQL backup of one table";
    result.shouldLog = true;    
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    result.returnValue = "Number of records";
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    super.getService().getDataloader().stop();
    // Because the unlock is in the finally below, the lock is released whether the dump succeeds
    // or throws.
    super.getService().getLockManager().lock(LockableOperation.dataloader, "dumptable", meter); 
    try {
      String tableName = command.getParam(1);
      // The output file is named after the table, so table 'sites' gives 'sites.txt'.
      int result = dumpTable(command.getParam(0), tableName, env.createTempFile(tableName + ".txt"), consoleOut, meter);
      return Integer.toString(result);
    } finally {
      super.getService().getLockManager().unlock(LockableOperation.dataloader, "dumptable");
    }
  }

  
  private int dumpTable(String database, String tableName, File outputFile, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    // This count only sets the meter target and the message; the returned value is the number of
    // rows the receiver actually wrote, which may differ.
    int totalRecords = super.getService().getPs().getPsDBRegistry().countRecords(database, tableName);
    meter.setAddProgressUpdatesToHistory(false);
    meter.setProgressTarget(totalRecords);
    consoleOut.println("Dumping " + totalRecords + " records to " + outputFile.getParentFile().getName() + "/" + outputFile.getName());
    PrintWriter pw = new PrintWriter(outputFile);
    RecordDumper receiver = new RecordDumper(pw, meter.createCounter(1000));
    try {
      super.getService().getPs().getPsDBRegistry().dumpRecords(database, tableName, receiver);
    } catch(Exception ex) {
      // Reports how many rows were written before the failure, plus the text of the last row that
      // was built, then rethrows so the command fails.
      consoleOut.println("Error in row " + receiver.records + ". Last record was " + receiver.lastLine);
      consoleOut.println(ex.getMessage());
      throw ex;
    } finally {
      // The writer is closed on both the success path and the failure path, so the rows already
      // flushed stay in the file.
      pw.close();
    }
    return receiver.records;
  }
  
  
  private class RecordDumper implements PsDBRegistry.DBRecordReceiver {
   
    /**
     * Read by dumpTable after the dump, both as the result and as the row number in the error
     * message.
     */
    public int records = 0;
    private final PrintWriter out;
    private WimnetProgressMeter.MeterCounter counter;
    /**
     * Holds the most recently built row for the error report; it is rebuilt for each record.
     */
    private StringBuilder lastLine;
    
    private RecordDumper(PrintWriter pw, WimnetProgressMeter.MeterCounter counter) { this.out = pw; this.counter = counter; }  
    
    @Override
    public void onStart(String[] fieldNames, ResultSetMetaData rsmd) {
      StringBuilder line = new StringBuilder();
      // Every name is followed by a comma, including the last one, so fields a and b give the
      // header 'a,b,'; the data rows follow the same trailing-comma layout.
      for(String f: fieldNames) {
        line.append(f.toString());
        line.append(',');
      }
      out.println(line.toString());
      out.flush();
    }

    @Override
    public boolean receiveRec(PsDBRegistry.DBField[] record) throws Exception {
      lastLine = new StringBuilder();
      for(PsDBRegistry.DBField f: record) {
        String str = f.toString();
        // A null value leaves an empty cell, but the comma is still appended so that later columns
        // keep their positions.
        if(str != null) {
          // Only values whose native type is String are quoted. Embedded quotes are doubled so
          // quotes and commas stay inside the cell.
          if(f.asNative instanceof String) {
            lastLine.append('"');
            // For example, the value ab"c is written as "ab""c".
            lastLine.append(str.replace("\"", "\"\""));
            lastLine.append('"');
          } else {
            lastLine.append(str);              
          }
        }
        lastLine.append(',');
      }
      out.println(lastLine.toString());
      // Flushing after each row means a failure partway through still leaves every completed row
      // in the file.
      out.flush();
      counter.add();
      records++;
      return true;
    }
  }
  
}
