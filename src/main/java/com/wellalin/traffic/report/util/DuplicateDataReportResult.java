/*
 * Collects pairs of traffic data files compared for a monitoring station, each with a duplicate
 * flag and a mismatch count, and saves or loads them as comma-separated text. addRecord copies the
 * station and file details into a flat record. writeStream emits a heading row and then one
 * 14-column row per record, and readStream parses the columns in that same order. getStationIDs
 * and getRecordsForStation give a per-station view: one summary per distinct station ID, sorted by
 * ID, and then the records that match it.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DuplicateDataReportResult
    extends ReportResult
{

  /**
   * Keeps records in insertion order; getRecord and writeStream index into this list.
   */
  private final ArrayList<DuplicateDataReportResultRecord> records;
  public DuplicateDataReportResult() {
    records = new ArrayList<DuplicateDataReportResultRecord>();
  }

  /**
   * Reads the values out of the station and both files at call time, and keeps A and B in the
   * order given.
   */
  public void addRecord(boolean duplicate , TrafficMonitoringStation site , TrafficDataFile fileA , TrafficDataFile fileB , long mismatch)
  {
    DuplicateDataReportResultRecord record = new DuplicateDataReportResultRecord();
    record.duplicate = duplicate;
    record.stationID = site.getClientID();
    record.siteid = site.getId();
    record.moniType = site.getMethodOfTrafficVolumeCounting();
    record.isWIM = site.isWIMStation();
    record.fileNameA = fileA.getOffsetAddress();
    record.fileIdA = fileA.getId();
    record.startTimeA = fileA.getFirstTime();
    record.endTimeA = fileA.getLastTime();
    record.fileNameB = fileB.getOffsetAddress();
    record.fileIdB = fileB.getId();
    record.startTimeB = fileB.getFirstTime();
    record.endTimeB = fileB.getLastTime();
    record.mismatch = mismatch;
    this.records.add(record);
  }

  public int size()
  {
    return this.records.size();
  }

  /**
   * Keeps the first record seen for each station ID as the summary, so the site id, monitoring
   * type and WIM flag come from that record even if later records differ.
   */
  public List<DuplicateDataReportStationInfoRecord> getStationIDs()
  {
    HashMap<String,DuplicateDataReportStationInfoRecord> uniqueIDs = new HashMap<String, DuplicateDataReportStationInfoRecord>();
    for (DuplicateDataReportResultRecord rec : this.records)
    {
      if (!uniqueIDs.containsKey(rec.stationID))
      {
        DuplicateDataReportStationInfoRecord summary = new DuplicateDataReportStationInfoRecord(rec);
        uniqueIDs.put(rec.stationID, summary);
      }
    }
    ArrayList<DuplicateDataReportStationInfoRecord> result = new ArrayList<DuplicateDataReportStationInfoRecord>();
    result.addAll(uniqueIDs.values());
    Collections.sort(result);
    return result;
  }

  /**
   * Scans all records linearly, matching on station ID only.
   */
  public List<DuplicateDataReportResultRecord> getRecordsForStation(DuplicateDataReportStationInfoRecord station)
  {
    ArrayList<DuplicateDataReportResultRecord> result = new ArrayList<DuplicateDataReportResultRecord>();
    for (DuplicateDataReportResultRecord rec : this.records)
      if (rec.stationID.equals(station.stationID))
        result.add(rec);
    return result;
  }

  @Override
  public void readStream(InputStream in)
      throws Exception
  {
    DelimitedRecordSet drs = new DelimitedRecordSet();
    drs.setColumnheadings(true);
    drs.load(in);
    while (drs.next() != -1)
    {
      DuplicateDataReportResultRecord record =
          new DuplicateDataReportResultRecord();
      // Issue,site,site id,monitype,isWIM,name A,fileID A,start date A,end date A,
      // name B,fileID B,start date B,end date B,mismatch
      int i = 0;
      // The index i advances once per column, so adding or reordering a column here must be
      // mirrored in writeStream.
      record.duplicate = drs.getBoolean(i++);
      record.stationID = drs.getString(i++);
      record.siteid = drs.getInt(i++);
      record.moniType = drs.getInt(i++);
      record.isWIM = drs.getBoolean(i++);
      record.fileNameA = drs.getString(i++);
      // Reads long values as text and parses them with Long.parseLong, which throws
      // NumberFormatException on an empty or non-numeric field.
      record.fileIdA = Long.parseLong(drs.getString(i++));
      record.startTimeA = Long.parseLong(drs.getString(i++));
      record.endTimeA = Long.parseLong(drs.getString(i++));
      record.fileNameB = drs.getString(i++);
      record.fileIdB = Long.parseLong(drs.getString(i++));
      record.startTimeB = Long.parseLong(drs.getString(i++));
      record.endTimeB = Long.parseLong(drs.getString(i++));
      record.mismatch = Long.parseLong(drs.getString(i++));

      this.records.add(record);
    }
  }

  /**
   * Separates the values in each data row. The heading row hard-codes commas, so changing only
   * this value would misalign the headings.
   */
  private char DELIM = ',';

  public void writeStream(OutputStream os , String EOL)
      throws Exception
  {
    PrintWriter writer = new PrintWriter(os);
    // heading row
    writer.print("Issue," + "Site" + "," + "Site id" + "," + "Monitype" + "," + "isWIM" + "," + "name A" + "," + "fileID A" + ","
        + "start date A" + "," + "end date A" + "," + "name B" + "," + "fileID B" + "," + "start date B"
        + "," + "end date B" + "," + "mismatch");
    // Uses the caller-supplied EOL, so the heading and the data rows share the same line ending.
    writer.print(EOL);
    for (int i = 0 ; i < this.size() ; i ++)
    {
      DuplicateDataReportResultRecord rec = this.getRecord(i);
      writer.print(rec.duplicate);
      writer.print(DELIM);
      writer.print(rec.stationID);
      writer.print(DELIM);
      writer.print(rec.siteid);
      writer.print(DELIM);
      writer.print(rec.moniType);
      writer.print(DELIM);
      writer.print(rec.isWIM);
      writer.print(DELIM);
      writer.print(rec.fileNameA);
      writer.print(DELIM);
      writer.print(rec.fileIdA);
      writer.print(DELIM);
      writer.print(rec.startTimeA);
      writer.print(DELIM);
      writer.print(rec.endTimeA);
      writer.print(DELIM);
      writer.print(rec.fileNameB);
      writer.print(DELIM);
      writer.print(rec.fileIdB);
      writer.print(DELIM);
      writer.print(rec.startTimeB);
      writer.print(DELIM);
      writer.print(rec.endTimeB);
      writer.print(DELIM);
      writer.print(rec.mismatch);

      writer.print(EOL);
      // Flushes after each row, and never closes the writer, so the caller keeps ownership of the
      // stream.
      writer.flush();
    }
  }

  public DuplicateDataReportResultRecord getRecord(int index)
  {
    return this.records.get(index);
  }

  public class DuplicateDataReportResultRecord

  {
    public boolean duplicate;
    public String stationID;
    public int siteid;
    public int moniType;
    public boolean isWIM;
    public String fileNameA;
    public long fileIdA;
    public String fileNameB;
    public long fileIdB;
    public long startTimeA;
    public long endTimeA;
    public long startTimeB;
    public long endTimeB;
    public long mismatch;
  }

  /**
   * Summarizes one station; it is ordered and printed by station ID only.
   */
  public class DuplicateDataReportStationInfoRecord implements Comparable<DuplicateDataReportStationInfoRecord>
  {
    public String stationID;
    public int siteid;
    public int moniType;
    public boolean isWIM;

    @Override
    public int compareTo(DuplicateDataReportStationInfoRecord o)
    {
      return this.stationID.compareTo(o.stationID);
    }

    protected DuplicateDataReportStationInfoRecord(DuplicateDataReportResultRecord rec)
    {
      stationID = rec.stationID;
      moniType = rec.moniType;
      isWIM = rec.isWIM;
      siteid = rec.siteid;
    }

    public String toString()
    {
      return stationID;
    }

  }
}
