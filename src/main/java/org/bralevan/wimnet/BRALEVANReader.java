/*
 * Decodes a fixed-column text traffic file into vehicles and hourly tallies, which it hands to the
 * TrafficFileDecoder base through forward. readHeader fills a HeaderBlock from the lines up to H9.
 * doProduce then reads each remaining line by its two-digit record code. Vehicle records 10, 11,
 * 13 and 14 are parsed into one shared Record13 and forwarded at once. Summary records 20, 21, 30
 * and 70 are summed per logical lane by joinTalliesAndForward, which emits a WimnetTally when a
 * record closes an hour. An H0 version of 200 or more selects the later column layouts.
 * createStation and getTabularMetaData read only the header.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Decoder whose only per-instance state is the forwardTallies flag; all per-file state is created
 * as locals inside doProduce.
 */
public class BRALEVANReader extends TrafficFileDecoder
{
  /**
   * When false, hourly tallies are still built and each lane's totals are still cleared, but the
   * tally is not forwarded; vehicles are forwarded either way.
   */
  private boolean forwardTallies = true;

  /**
   * Fills the descriptive info object held by the base class; canExtractTabularMetaData is set
   * true to go with the getTabularMetaDataHeader and getTabularMetaData overrides at the end of
   * the class.
   */
  public BRALEVANReader()
  {
    super.getInfo().dataTypes.setWIMStandardProperties(true);
    super.getInfo().key = "bralevan";
    super.getInfo().description = "RSA Format";
    super.getInfo().setVendor(EquipmentVendor.Mikros);
    super.getInfo().device = "various";
    super.getInfo().setFormatAsText(true);
    super.getInfo().qcclassname_vbv = SANRALQA.class.getName();
    super.getInfo().setChannel(1, 16);
    super.getInfo().canExtractTabularMetaData = true;
  }

  /**
   * Nothing to prepare here, because doProduce builds the header and all record buffers fresh for
   * each file.
   */
  @Override
  public void doInit() throws Exception
  {
  }

  /**
   * Opens the file, reads only the header lines into header and closes the reader in the finally
   * block, even when a header line fails to parse; the exception still propagates.
   */
  public void createHeader(String fileName, HeaderBlock header) throws Exception
  {
    LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
    try
    {
      readHeader(reader, header);
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * Reads just the header and converts it to a station with HeaderBlock.toSite; no data records
   * are touched.
   */
  @Override
  public TrafficMonitoringStation createStation(File file) throws Exception
  {
    HeaderBlock result = new HeaderBlock(false);
    createHeader(file.getAbsolutePath(), result);
    return result.toSite();
  }

  public void setShouldForwardTallies(boolean value)
  {
      this.forwardTallies = value;
  }
  
  /**
   * Passes validateHeader as true, so a header that fails to parse aborts the whole file.
   */
  @Override
  public void doProduce(String address) throws Exception
  {
    doProduce(address, true);
  }

  /**
   * With validateHeader false, a header parse failure is swallowed and decoding continues with
   * whatever HeaderBlock fields were filled before the failure. Because readHeader stops right
   * after H9, the loop below starts on the first data line.
   */
  public void doProduce(String fileName, boolean validateHeader) throws Exception
  {
    LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
    try
    {
      HeaderBlock headerBlock = new HeaderBlock(false);
      try
      {
        readHeader(reader, headerBlock);
      }
      catch (Exception ex)
      {
        if (validateHeader)
          throw ex;
      }

      // One instance of each record type is reused for every line of that type, and parsing
      // overwrites fields in place. Fields that a given layout does not set keep their value from
      // an earlier line; the single record13 is shared by codes 10, 11, 13 and 14.
      Record13 record13 = new Record13();
      Record20 record20 = new Record20();
      Record21 record21 = new Record21();
      Record30 record30 = new Record30();
      Record50 record50 = new Record50();
      Record51 record51 = new Record51();
      Record70 record70 = new Record70();

      // Running totals per logical lane, indexed by Logical_Lane_Number - 1, so lane 1 uses slot
      // 0. They are sized from the first header's L0 count. A lane number above that count throws
      // ArrayIndexOutOfBoundsException, which the generic catch below forwards as an error.
      Record20[] record20_HourlyTotal = new Record20[headerBlock.L0_logicalLanes];
      Record21[] record21_HourlyTotal = new Record21[headerBlock.L0_logicalLanes];
      Record30[] record30_HourlyTotal = new Record30[headerBlock.L0_logicalLanes];
      Record50[] record50_HourlyTotal = new Record50[headerBlock.L0_logicalLanes];
      Record51[] record51_HourlyTotal = new Record51[headerBlock.L0_logicalLanes];
      Record70[] record70_HourlyTotal = new Record70[headerBlock.L0_logicalLanes];

      while (reader.ready())
      {
        String nextline = reader.readLine();

        // A line of two characters or fewer has nothing after the record code and is skipped.
        if (nextline.length() <= 2)
          continue;

        try
        {
          int recId = 0;
          try
          {
            // The record code comes from the first two columns. A non-numeric code leaves recId at
            // 0, which the switch treats as a no-op.
            recId = Integer.parseInt(nextline.substring(0, 2));
          }
          catch (Exception ex)
          {
            // An H0 line in the body starts a further header block, read into the same headerBlock
            // up to its H9. The per-lane arrays keep the size they got from the first header.
            if (nextline.charAt(0) == 'H' && nextline.charAt(1) == '0')
              readHeader(reader, nextline, headerBlock);
          }

          // Counts every line by its code. Lines with a non-numeric code, including embedded
          // headers, are counted under 0.
          headerBlock.recCounter[recId] = headerBlock.recCounter[recId] + 1;

          switch (recId)
          {
            case 0:
              break;
            // The version decides which column layout is read. After that the shared vehicle path
            // converts the record, using the D0 unit flag, and assigns the location id mapped from
            // the logical lane.
            case 10:
              if (headerBlock.H0_version >= 200)
                parse10_200(nextline, record13);
              else
                parse10_105(nextline, record13);

              {
                Vehicle v = record13.toVehicle(headerBlock.isMetric);
                v.setLocId(getLocIdFromChannel(record13.Logical_Lane_Number));
                forwardVehicle(v, nextline);
              }

              break;
            case 11:
              if (headerBlock.H0_version >= 200)
                parse11_200(nextline, record13);
              else
                parse11_105(nextline, record13);
              {
                Vehicle v = record13.toVehicle(headerBlock.isMetric);
                v.setLocId(getLocIdFromChannel(record13.Logical_Lane_Number));
                forwardVehicle(v, nextline);
              }
              break;
            case 13:
              if (headerBlock.H0_version >= 200)
                parse13_200(nextline, record13);
              else
                parse13_105(nextline, record13);
              {
                Vehicle v = record13.toVehicle(headerBlock.isMetric);
                v.setLocId(getLocIdFromChannel(record13.Logical_Lane_Number));
                forwardVehicle(v, nextline);
              }
              break;
            case 14:
              if (headerBlock.H0_version >= 200)
                parse14_200(nextline, record13);
              else
                parse14_105(nextline, record13);

              {
                Vehicle v = record13.toVehicle(headerBlock.isMetric);
                v.setLocId(getLocIdFromChannel(record13.Logical_Lane_Number));
                forwardVehicle(v, nextline);
              }
              break;

              // traffic data
            case 20:
              parse20(nextline, record20);
              joinTalliesAndForward(headerBlock, record20_HourlyTotal, record21_HourlyTotal, record30_HourlyTotal,
                                    record50_HourlyTotal, record51_HourlyTotal, record70_HourlyTotal,
                                    record20);
              break;
            case 21:
              parse21(nextline, record21);
              joinTalliesAndForward(headerBlock, record20_HourlyTotal, record21_HourlyTotal, record30_HourlyTotal,
                                    record50_HourlyTotal, record51_HourlyTotal, record70_HourlyTotal,
                                    record21);
              break;
            case 30:
              parse30(nextline, record30, headerBlock);
              joinTalliesAndForward(headerBlock, record20_HourlyTotal, record21_HourlyTotal, record30_HourlyTotal,
                                    record50_HourlyTotal, record51_HourlyTotal, record70_HourlyTotal,
                                    record30);
              break;
            // Records 50 and 51 are parsed but not passed to joinTalliesAndForward, so they never
            // contribute to a forwarded tally.
            case 50:
              parse50(nextline, record50);
              break;
            case 51:
              parse51(nextline, record51);
              break;
            case 70:
              parse70(nextline, record70);
              joinTalliesAndForward(headerBlock, record20_HourlyTotal, record21_HourlyTotal, record30_HourlyTotal,
                                    record50_HourlyTotal, record51_HourlyTotal, record70_HourlyTotal,
                                    record70);
              break;

            default:
              // An unknown code is only printed to standard output; it is not forwarded as an
              // error, and the loop carries on.
              System.out.println("ERROR! " + nextline);
          }
        }
        catch (WimnetException ex)
        {
          // Only a channelNotFound WimnetException is rethrown, which ends the file. Any other
          // WimnetException is dropped without being forwarded.
          if (ex.getExceptionId() == WimnetException.TrafficServerExceptionType.channelNotFound.getId())
            throw ex;
        }
        catch (Exception ex)
        {
          // Any other failure is forwarded as an error and the loop moves to the next line, so one
          // malformed line does not stop the file.
          forwardError(ex, nextline);
        }
      }
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * Works in two phases. First it adds the incoming record into its lane's running total, creating
   * the total on first use. Then, if the record closes an hour, it builds a tally from every
   * summary type the header declares. The tally is forwarded only if each declared type has a
   * total for that lane. Example: the header declares 20 and 30, and lane 2 gets a closing 20
   * record before any 30 record. Slot 1 of the Record30 array is still null, so nothing is sent
   * and the totals are kept. When the closing 30 record arrives, the tally goes out and all six
   * slots are cleared.
   */
  private void joinTalliesAndForward(HeaderBlock headerBlock, Record20[] record20_HourlyTotal, Record21[] record21_HourlyTotal, Record30[] record30_HourlyTotal,
                                     Record50[] record50_HourlyTotal,
                                     Record51[] record51_HourlyTotal, Record70[] record70_HourlyTotal, RecordTraffic incomingRecord) throws Exception
  {
    Record20 tly20 = null;
    Record21 tly21 = null;
    Record30 tly30 = null;
    Record50 tly50 = null;
    Record51 tly51 = null;
    Record70 tly70 = null;

    // Dispatch is by Record_Code, not by Java type. Each cast relies on the parse method having
    // set the matching code, which parseStandard does.
    if (incomingRecord.Record_Code == 20)
    {
      Record20 record20 = (Record20) incomingRecord;
      tly20 = record20_HourlyTotal[record20.Logical_Lane_Number - 1];
      if (tly20 == null)
      {
        tly20 = new Record20();
        record20_HourlyTotal[record20.Logical_Lane_Number - 1] = tly20;
      }
      // Record20 needs the header for its sum, unlike the other record types.
      tly20.add(record20, headerBlock);
    }
    else if (incomingRecord.Record_Code == 21)
    {
      Record21 record21 = (Record21) incomingRecord;
      tly21 = record21_HourlyTotal[record21.Logical_Lane_Number - 1];
      if (tly21 == null)
      {
        tly21 = new Record21();
        record21_HourlyTotal[record21.Logical_Lane_Number - 1] = tly21;
      }
      tly21.add(record21);
    }
    else if (incomingRecord.Record_Code == 30)
    {
      Record30 record30 = (Record30) incomingRecord;
      tly30 = record30_HourlyTotal[record30.Logical_Lane_Number - 1];
      if (tly30 == null)
      {
        tly30 = new Record30();
        // A new Record30 total is sized from the incoming record's class count, which parse30
        // copied from header record 30.
        tly30.setNumberOfClasses(record30.H_Number_Of_Classes());
        record30_HourlyTotal[record30.Logical_Lane_Number - 1] = tly30;
      }
      tly30.add(record30);
    }
    else if (incomingRecord.Record_Code == 50)
    {
      Record50 record50 = (Record50) incomingRecord;
      tly50 = record50_HourlyTotal[record50.Logical_Lane_Number - 1];
      if (tly50 == null)
      {
        tly50 = new Record50();
        record50_HourlyTotal[record50.Logical_Lane_Number - 1] = tly50;
      }
      tly50.add(record50);
    }
    else if (incomingRecord.Record_Code == 51)
    {
      Record51 record51 = (Record51) incomingRecord;
      tly51 = record51_HourlyTotal[record51.Logical_Lane_Number - 1];
      if (tly51 == null)
      {
        tly51 = new Record51();
        record51_HourlyTotal[record51.Logical_Lane_Number - 1] = tly51;
      }
      tly51.add(record51);
    }
    else if (incomingRecord.Record_Code == 70)
    {
      Record70 record70 = (Record70) incomingRecord;
      tly70 = record70_HourlyTotal[record70.Logical_Lane_Number - 1];
      if (tly70 == null)
      {
        tly70 = new Record70();
        record70_HourlyTotal[record70.Logical_Lane_Number - 1] = tly70;
      }
      tly70.add(record70);
    }

    boolean shouldForward = true;
    // Only an incoming record whose isHour() returns true triggers building and possibly
    // forwarding a tally; other records just accumulate.
    if (incomingRecord.isHour())
    {
      WimnetTally tly = new WimnetTally();

      if (headerBlock.hasRecord(20))
      {
        if (record20_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] == null)
          shouldForward = false;
        else
          record20_HourlyTotal[incomingRecord.Logical_Lane_Number - 1].addToTally(tly, headerBlock);
      }

      if (headerBlock.hasRecord(21))
      {
        if (record21_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] == null)
          shouldForward = false;
        else
          record21_HourlyTotal[incomingRecord.Logical_Lane_Number - 1]
              .addToTally(tly, (headerBlock.getRecord21().H_Speed_Bin_Boundaries[1]-headerBlock.getRecord21().H_Speed_Bin_Boundaries[0]),headerBlock.getRecord21().H_Speed_Bin_Boundaries[0]);
      }

      if (headerBlock.hasRecord(30))
      {
        if (record30_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] == null)
          shouldForward = false;
        else
          record30_HourlyTotal[incomingRecord.Logical_Lane_Number - 1].addToTally(tly);
      }

      // Records 50 and 51 are never checked here, so their totals neither block nor feed a tally.
      if (headerBlock.hasRecord(70))
      {
        if (record70_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] == null)
          shouldForward = false;
        else
          record70_HourlyTotal[incomingRecord.Logical_Lane_Number - 1].addToTally(tly);
      }

      if (shouldForward)
      {
        // The tally is stamped one hour before the closing record's time. A record stamped 09:00
        // gives a tally at 08:00, which labels the hour by its start.
        tly.setTime(incomingRecord.Date_Time - TimeUtils.MSEC_IN_HOUR);
        tly.setLocId(getLocIdFromChannel(incomingRecord.Logical_Lane_Number));
        if (forwardTallies)
            super.forward(tly);

        // Clearing all six slots makes the lane's next hour start from zero. When shouldForward is
        // false they are left in place and keep summing across the hour boundary.
        record20_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
        record21_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
        record30_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
        record50_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
        record51_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
        record70_HourlyTotal[incomingRecord.Logical_Lane_Number - 1] = null;
      }
    }
  }

  /**
   * Reads the first line here and hands it to the looping overload.
   */
  private void readHeader(LineNumberReader reader, HeaderBlock result) throws Exception
  {
    readHeader(reader, reader.readLine(), result);
  }

  private void forwardError(Exception ex, String line) throws Exception
  {
    super.forward(ex);
  }

  private void forwardVehicle(Vehicle veh, String line) throws Exception
  {
    super.forward(veh);
  }

  /**
   * Returns defaultValue for a null string or a start past the end. It clamps the end to the line
   * length, which lets callers pass 9999 to mean the rest of the line and lets short trailing
   * fields be read.
   */
  private String substring(String string, int from, int to, String defaultValue)
  {
    if (string == null)
      return defaultValue;

    if (from >= string.length())
      return defaultValue;

    if (to >= string.length())
      to = string.length();

    return string.substring(from, to);
  }

  /**
   * Parses the trimmed text between from and to, and falls back to defaultValue on a missing or
   * non-numeric field. For example, "  12 " gives 12 and "ab" gives the default.
   */
  private int substring(String string, int from, int to, int defaultValue)
  {
    try
    {
      return Integer.parseInt(substring(string, from, to, Integer.toString(defaultValue)).trim());
    }
    catch (Exception ex)
    {
      return defaultValue;
    }
  }

  /*
     Record Type Position Name
     Hdr13_005 Vehicle Classification Scheme I 4-5
     Hdr13_008 Number of Vehicle Classes in Scheme I 7-8
     Hdr13_011 Vehicle Classification Scheme II 10-11
     Hdr13_014 Number of Vehicle Classes in Scheme II 13-14
     Hdr13_020 Previous Vehicle Reference Number 16-21
     Hdr13_024 Max Gap to Follow Category Vehicle (Metres) 23-25
     Hdr13_027 Max Differential Speed Follow Vehicle (Km/Hr) 27-29
   */
  private Record13 readVehicleHeaderRecord(String nextline, boolean version2)
  {
    // The columns in the comment above are 1-based and inclusive, while substring indices are
    // 0-based with an exclusive end: columns 4-5 are substring(3, 5).
    Record13 rec13 = new Record13();
    if (version2)
    {
      rec13.H_Vehicle_Classification_Scheme_I = Integer.parseInt(nextline.substring(3, 5));
      rec13.H_Number_of_Vehicle_Classes_in_Scheme_I = Integer.parseInt(nextline.substring(6, 8));
      rec13.H_Vehicle_Classification_Scheme_II = Integer.parseInt(nextline.substring(9, 11));
      rec13.H_Number_of_Vehicle_Classes_in_Scheme_II = Integer.parseInt(nextline.substring(12, 14));
      rec13.H_Previous_Vehicle_Reference_Number = Integer.parseInt(nextline.substring(15, 21));
      rec13.H_Max_Gap_Follow_Vehicle = Integer.parseInt(nextline.substring(22, 25));
      rec13.H_Max_Differential_Speed_Follow_Vehicle = Integer.parseInt(nextline.substring(26, 29));
    }
    else
    {
      rec13.H_Vehicle_Classification_Scheme_I = Integer.parseInt(nextline.substring(3, 5));
      rec13.H_Number_of_Vehicle_Classes_in_Scheme_I = Integer.parseInt(nextline.substring(6, 8));
      rec13.H_Previous_Vehicle_Reference_Number = Integer.parseInt(nextline.substring(9, 15));
    }
    return rec13; 
  }
  
  /**
   * Handles the current line, then reads the next one. On H9 it returns without reading further,
   * so the caller's next readLine gets the first data line. Header codes it does not recognise are
   * passed over.
   */
  private void readHeader(LineNumberReader reader, String nextline, HeaderBlock result) throws Exception
  {
    if (result == null)
      return;

    // The nth L1 line fills lane slot n-1 in the order read, whatever Physical_Lane_Number it
    // carries.
    int countOfLanesRead = 0;
    while (reader.ready())
    {
      if (isRec(nextline, "H0"))
      {
        // The version is columns 4-6 read as an integer; a value of 200 or more selects the later
        // vehicle layouts everywhere.
        result.H0_version = Integer.parseInt(nextline.substring(3, 6));
        try
        {
          // The description is optional. substring(11) throws on a line shorter than 11
          // characters, and that failure is ignored.
          result.H0_description = nextline.substring(11);
        }
        catch (Exception e)
        {
        }
      }
      else if (isRec(nextline, "S0"))
      {
        // These S0 and S1 fields use the defaulting substring, so a short line gives empty strings
        // or 0 instead of an exception.
        result.s0.Sanralid = substring(nextline, 3, 11, "").trim();
        result.s0.Userid = substring(nextline, 12, 24, "");
        result.s0.SiteName = substring(nextline, 32, 9999, "");
      }
      else if (isRec(nextline, "S1"))
      {
        result.s1.Route = substring(nextline, 3, 11, "").trim();
        result.s1.Distance_Location = substring(nextline, 12, 17, 0);
        result.s1.Type_Of_Site = substring(nextline, 18, 20, "");
        result.s1.Law_Enforcement_Activity = substring(nextline, 21, 22, "");
        result.s1.Location_Description = substring(nextline, 23, 9999, "").trim();
      }
      else if (isRec(nextline, "D0"))
      {
        result.D0_units = nextline.charAt(3);
        // Any unit character other than 'I' is treated as metric.
        result.isMetric = result.D0_units != 'I';
        result.D0_drive = nextline.charAt(5);
      }
      else if (isRec(nextline, "D3"))
      {
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd HHmmss");
        String[] dateTimes = StringTool.split(nextline, ' ');
        // Tokens after the record code come in date and time pairs. "D3 yyyyMMdd HHmmss yyyyMMdd
        // HHmmss" splits into 5 tokens, so (5 - 1) / 2 = 2 times; an odd trailing token is
        // ignored.
        int numberOfTimes = (dateTimes.length - 1) / 2;
        result.D3 = new long[numberOfTimes];
        for (int i = 0; i < numberOfTimes; i++)
        {
          result.D3[i] = sdf.parse(dateTimes[(i * 2) + 1] + " " + dateTimes[(i * 2) + 2]).getTime();
        }
      }
      else if (isRec(nextline, "L0"))
      {
        // The logical lane count sizes the per-lane arrays in doProduce.
        result.L0_logicalLanes = Integer.parseInt(nextline.substring(3, 5));
        result.L0_setphysicalLanes(Integer.parseInt(nextline.substring(6, 8)));
      }
      else if (isRec(nextline, "L1"))
      {
        result.L1(countOfLanesRead).Physical_Lane_Number = Integer.parseInt(nextline.substring(3, 5));
        result.L1(countOfLanesRead).Direction_Code = nextline.charAt(6);
        result.L1(countOfLanesRead).Lane_Position_Code = Integer.parseInt(nextline.substring(8, 9)); //9
        result.L1(countOfLanesRead).Reverse_log_Logical_Lane_Number_Code = Integer.parseInt(nextline.substring(10, 12)); //12
        result.L1(countOfLanesRead).Vehicle_Code = Integer.parseInt(nextline.substring(13, 14) ); //14
        result.L1(countOfLanesRead).Time_Code = Integer.parseInt(nextline.substring(15, 16) ); //16
        result.L1(countOfLanesRead).Length_Code = Integer.parseInt(nextline.substring(17,18) ); //18
        result.L1(countOfLanesRead).Speed_Code = Integer.parseInt(nextline.substring(19,20) ); //20
        result.L1(countOfLanesRead).Axle_Code= Integer.parseInt(nextline.substring(21,22) ); //22
        result.L1(countOfLanesRead).Mass_Code = Integer.parseInt(nextline.substring(23,24) ); //24
        countOfLanesRead++;
      }
      else if (isRec(nextline, "10"))
      {
        Record13 rec10 = readVehicleHeaderRecord(nextline, result.H0_version >= 200);
        result.addRecord(10, rec10);
      }
      else if (isRec(nextline, "11"))
      {
        Record13 rec11 = readVehicleHeaderRecord(nextline, result.H0_version >= 200);
        result.addRecord(11, rec11);
      }
      else if (isRec(nextline, "12"))
      {
        Record13 rec12 = readVehicleHeaderRecord(nextline, result.H0_version >= 200);
        result.addRecord(12, rec12);
      }
      else if (isRec(nextline, "13"))
      {
        Record13 rec13 = readVehicleHeaderRecord(nextline, result.H0_version >= 200);
        result.addRecord(13, rec13);
      }
      else if (isRec(nextline, "14"))
      {
        Record13 rec14 = readVehicleHeaderRecord(nextline, result.H0_version >= 200);
        result.addRecord(14, rec14);
      }
      else if (isRec(nextline, "20"))
      {
        result.addRecord(20, new Record20());
        // The speed bin count comes from the length of Record20's boundary array. Each boundary is
        // 3 digits on a 4-column stride from index 12: bin 0 is 12..15 and bin 1 is 16..19.
        result.getRecord20().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord20().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
        // The field at columns 10-11 is parsed but its value is discarded. A non-numeric value
        // still throws and stops the header.
        int dummy = Integer.parseInt(nextline.substring(9, 11)); // dummy
        for (int i = 0; i < result.getRecord20().H_Speed_Bin_Boundaries.length; i++)
          result.getRecord20().H_Speed_Bin_Boundaries[i] = Integer.parseInt(nextline.substring(12 + (i * 4), 15 + (i * 4)));
      }
      else if (isRec(nextline, "21"))
      {
        result.addRecord(21, new Record21());
        result.getRecord21().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord21().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
        result.getRecord21().H_HeadwayBin = Integer.parseInt(nextline.substring(9, 11));
        for (int i = 0; i < result.getRecord21().H_Speed_Bin_Boundaries.length; i++)
          result.getRecord21().H_Speed_Bin_Boundaries[i] = Integer.parseInt(nextline.substring(12 + (i * 4), 15 + (i * 4)));
      }
      else if (isRec(nextline, "30"))
      {
        result.addRecord(30, new Record30());
        result.getRecord30().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord30().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
        result.getRecord30().H_Vehicle_Class_Scheme = Integer.parseInt(nextline.substring(9, 11));
        // This class count later sizes the per-class counts that parse30 reads.
        result.getRecord30().setNumberOfClasses(Integer.parseInt(nextline.substring(12, 14)));
      }
      else if ((nextline.charAt(0) == '5') && (nextline.charAt(1) == '0'))
      {
        result.addRecord(50, new Record50());
        result.getRecord50().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord50().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
      }
      else if (isRec(nextline, "51"))
      {
        result.addRecord(51, new Record51());
        result.getRecord51().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord51().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
      }
      else if (isRec(nextline, "70"))
      {
        result.addRecord(70, new Record70());
        result.getRecord70().H_SmallestInterval = Integer.parseInt(nextline.substring(3, 5));
        result.getRecord70().H_LargestInterval = Integer.parseInt(nextline.substring(6, 8));
        result.getRecord70().H_Vehicle_Class_Scheme = Integer.parseInt(nextline.substring(9, 11));
        result.getRecord70().H_Max_Gap_Follow_Vehicle = Integer.parseInt(nextline.substring(12, 15));
        result.getRecord70().H_Max_Differential_Speed = Integer.parseInt(nextline.substring(16, 19));
      }
      else if (isRec(nextline, "H9"))
        return;

      nextline = reader.readLine();
    }
  }

  /**
   * Compares the first two characters only. A line shorter than two characters throws
   * StringIndexOutOfBoundsException.
   */
  private boolean isRec(String nextline, String matchId)
  {
    return nextline.charAt(0) == matchId.charAt(0) &&
        nextline.charAt(1) == matchId.charAt(1);
  }

  private void parseVBV_200(String line, Record13 result) throws Exception
  {
    // 2..3 Record Type
    result.Edit_Code = Integer.parseInt(line.substring(3, 4));
    result.Date_Time = parseDate(line.substring(5, 20), true);
    result.Logical_Lane_Number = Byte.parseByte(line.substring(21, 23));
    result.Physical_Lane_Number = Byte.parseByte(line.substring(24, 26));
    result.Direction_Code = Byte.parseByte(line.substring(27, 28));
    result.Speed = Integer.parseInt(line.substring(29, 32));
    result.Length = Integer.parseInt(line.substring(33, 37));
    result.Bumper_to_1st_Axle_spacing = Integer.parseInt(line.substring(38, 41));
    result.Chassis_Height_Code = Byte.parseByte(line.substring(42, 43));
    result.Tag_Code = Byte.parseByte(line.substring(44, 45));
    result.Following_Vehicle_Code = Byte.parseByte(line.substring(46, 47));
    result.Failure_Code = Byte.parseByte(line.substring(48, 49));
    result.Vehicle_Class_Code_I = Integer.parseInt(line.substring(50, 52));
    result.Vehicle_Class_Code_II = Integer.parseInt(line.substring(53, 55));
    result.Number_of_Axles = Integer.parseInt(line.substring(56, 58));

    if (result.Vehicle_Class_Code_I > 17)
      result.Vehicle_Class_Code_I = 0;

    // there is no axle weight here.
  }

  private void parse10_200(String line, Record13 result) throws Exception
  {
    result.Record_Code = 10;
    parseVBV_200(line, result);
  }

  /**
   * Axle spacings are 4 digits on a 5-column stride from index 59, and all weights are zeroed.
   * With 3 axles, spacings come from 59..63 and 64..68, weights 0 and 1 are zeroed in the loop and
   * weight 2 just after it.
   */
  private void parse11_200(String line, Record13 result) throws Exception
  {
    result.Record_Code = 11;
    parseVBV_200(line, result);

    // no axle weights for 11 records.
    for (int i = 0; i < result.Number_of_Axles - 1; i++)
    {
      result.Axle_Weight[i] = 0;
      result.Axle_Spacing[i] = Integer.parseInt(line.substring(59 + (i * 5), 63 + (i * 5)));
    }
    // The guard keeps a zero axle count from indexing -1.
    if (result.Number_of_Axles > 0)
      result.Axle_Weight[result.Number_of_Axles - 1] = 0;
  }

  private void parse13_200(String line, Record13 result) throws Exception
  {
    result.Record_Code = 13;
    parseVBV_200(line, result);

    // Each axle takes a 9-column group: a 3-digit weight at 59 + 9i and a 4-digit spacing at 63 +
    // 9i. The last axle has no spacing, so for i = 1 the weight is 68..71 and the spacing 72..76.
    for (int i = 0; i < result.Number_of_Axles; i++)
    {
      result.Axle_Weight[i] = Integer.parseInt(line.substring(59 + (i * 9), 62 + (i * 9)));
    }
    for (int i = 0; i < result.Number_of_Axles - 1; i++)
    {
      result.Axle_Spacing[i] = Integer.parseInt(line.substring(63 + (i * 9), 67 + (i * 9)));
    }
  }

  /**
   * No axle data is read for code 14 at version 200, so the shared record keeps axle values from
   * an earlier line.
   */
  private void parse14_200(String line, Record13 result) throws Exception
  {
    result.Record_Code = 14;
    parseVBV_200(line, result);
  }

  /**
   * Expects "yyMMdd HHmm", followed for vehicles by seconds and hundredths. A time part "08153045"
   * gives 08:15:30 and 450 ms, since the hundredths are multiplied by 10. The two-digit year goes
   * through fixY2K, and month - 1 passes a zero-based month. Summary records pass false and get
   * zero seconds.
   */
  private long parseDate(String value, boolean vehicleOrTally)
  {
    int year = TimeUtils.fixY2K(Integer.parseInt(value.substring(0, 2)));
    int month = Integer.parseInt(value.substring(2, 4));
    int day = Integer.parseInt(value.substring(4, 6));

    // skip the space before the hour.
    int hour = Integer.parseInt(value.substring(7, 9));
    int min = Integer.parseInt(value.substring(9, 11));
    long result = 0;
    if (vehicleOrTally)
    {
      int sec = Integer.parseInt(value.substring(11, 13));
      int msec = Integer.parseInt(value.substring(13, 15)) * 10;
      result = TimeUtils.newCalendar(year, month - 1, day, hour, min, sec, msec).getTimeInMillis();
    }
    else
    {
      result = TimeUtils.newCalendar(year, month - 1, day, hour, min, 0, 0).getTimeInMillis();
    }
    return result;
  }

  /**
   * In the pre-200 layout the tag, following and failure codes sit where the version 200 layout
   * has bumper spacing and chassis height. If the line ends before column 53, the class code or
   * axle count keeps its earlier value.
   */
  private void parseVBV_105(String line, Record13 result) throws Exception
  {
    // 2..3 Record Type
    result.Edit_Code = Integer.parseInt(line.substring(3, 4));
    result.Date_Time = parseDate(line.substring(5, 20), true);
    result.Logical_Lane_Number = Byte.parseByte(line.substring(21, 23));
    result.Physical_Lane_Number = Byte.parseByte(line.substring(24, 26));
    result.Direction_Code = Byte.parseByte(line.substring(27, 28));
    result.Speed = Integer.parseInt(line.substring(29, 32));
    result.Length = Integer.parseInt(line.substring(33, 37));
    result.Tag_Code = Byte.parseByte(line.substring(38, 39));
    result.Following_Vehicle_Code = Byte.parseByte(line.substring(40, 41));
    result.Failure_Code = Byte.parseByte(line.substring(42, 43));
    try
    {
      result.Vehicle_Class_Code_I = Integer.parseInt(line.substring(44, 46));
      result.Number_of_Axles = Integer.parseInt(line.substring(51, 53));
    }
    catch (Exception e)
    {
    }
  }

  private void parse10_105(String line, Record13 result) throws Exception
  {
    result.Record_Code = 10;
    parseVBV_105(line, result);
  }

  private void parse11_105(String line, Record13 result) throws Exception
  {
    result.Record_Code = 11;
    parseVBV_105(line, result);
  }

  private void parse13_105(String line, Record13 result) throws Exception
  {
    result.Record_Code = 13;
    parseVBV_105(line, result);
    // Same 9-column axle groups as version 200, shifted to start at index 54.
    for (int i = 0; i < result.Number_of_Axles; i++)
    {
      result.Axle_Weight[i] = Integer.parseInt(line.substring(54 + (i * 9), 57 + (i * 9)));
    }
    for (int i = 0; i < result.Number_of_Axles - 1; i++)
    {
      result.Axle_Spacing[i] = Integer.parseInt(line.substring(58 + (i * 9), 62 + (i * 9)));
    }
  }

  private void parse14_105(String line, Record13 result) throws Exception
  {
    result.Record_Code = 14;
    parseVBV_105(line, result);
    // each axle carries two weights; the axle weight is their average
    for (int i = 0; i < result.Number_of_Axles; i++)
    {
      // Each axle takes 13 columns: two 3-digit weights at 54 + 13i and 58 + 13i, then a spacing
      // at 62 + 13i. The mean is truncated, so 51 and 54 give 52.
      double weight1 = Integer.parseInt(line.substring(54 + (i * 13), 57 + (i * 13)));
      double weight2 = Integer.parseInt(line.substring(58 + (i * 13), 61 + (i * 13)));
      result.Axle_Weight[i] = (int)((weight1+weight2)/2.0);    

    if (i < result.Number_of_Axles - 1)
        result.Axle_Spacing[i] = Integer.parseInt(line.substring(62 + (i * 13), 66 + (i * 13)));
    }
  }

  /**
   * Bin counts are 4 digits on a 5-column stride from index 23. The heavy totals follow the last
   * bin. With 10 bins, from = 74, the heavy vehicle count is read from 73..78 and the speed sum
   * from 79..85.
   */
  private void parse20(String line, Record20 result) throws Exception
  {
    parseStandard(20, result, line);

    for (int i = 0; i < result.Number_of_Vehicles_in_Speed_Bin.length; i++)
    {
      result.Number_of_Vehicles_in_Speed_Bin[i] = Integer.parseInt(line.substring(23 + (i * 5), 27 + (i * 5)));
    }

    int from = 24 + (5 * result.Number_of_Vehicles_in_Speed_Bin.length);
    String st = line.substring(from - 1, from + 4);
    result.Total_heavy_vehicles = Integer.parseInt(st);
    st = line.substring(from + 5, from + 11);
    result.Sum_of_heavy_vehicle_speeds = Integer.parseInt(st);
  }

  private void parse21(String line, Record21 result) throws Exception
  {
    parseStandard(21, result, line);

    for (int i = 0; i < result.Number_of_Vehicles_in_Speed_Bin.length; i++)
    {
      result.Number_of_Vehicles_in_Speed_Bin[i] = Integer.parseInt(line.substring(23 + (i * 5), 27 + (i * 5)));
    }
    // These fixed columns assume the speed bins end before index 73, which fits 10 bins on the
    // 5-column stride.
    result.Sum_of_heavy_vehicle_speeds = Integer.parseInt(line.substring(73, 79));
    result.Number_of_short_heavy_vehicles = Integer.parseInt(line.substring(80, 83));
    result.Number_of_medium_heavy_vehicles = Integer.parseInt(line.substring(84, 87));
    result.Number_of_long_heavy_vehicles = Integer.parseInt(line.substring(88, 91));
    result.Number_of_Headway_shorter_than_2_seconds = Integer.parseInt(line.substring(92, 96));
    result.Number_of_Headway_shorter_the_programmed_headway = Integer.parseInt(line.substring(97, 101));
  }

  private void parse30(String line, Record30 result, HeaderBlock headerBlock) throws Exception
  {
    parseStandard(30, result, line);

    // The class count comes from header record 30, so this parse relies on the header having
    // declared it.
    result.setNumberOfClasses(headerBlock.getRecord30().H_Number_Of_Classes());
    for (int i = 0; i < result.H_Number_Of_Classes(); i++)
    {
      result.Number_of_Vehicles_in_Class[i] = Integer.parseInt(line.substring(23 + (i * 5), 27 + (i * 5)));
    }
  }

  private void parse50(String line, Record50 result) throws Exception
  {
    parseStandard(50, result, line);
  }

  private void parse51(String line, Record51 result) throws Exception
  {
    parseStandard(51, result, line);
  }

  private void parse70(String line, Record70 result) throws Exception
  {
    parseStandard(70, result, line);

    // The totals and sums sit at fixed offsets. Squared speed sums are 9 digits, and all are
    // parsed as int.
    result.Total_Free_Flowing_Lights = Integer.parseInt(line.substring(23, 27));
    result.Total_Following_Lights = Integer.parseInt(line.substring(28, 32));
    result.Total_Free_Flowing_Heavies = Integer.parseInt(line.substring(33, 37));
    result.Total_Following_Heavies = Integer.parseInt(line.substring(38, 42));
    result.Sum_Travel_Times_Free_Flowing_Lights = Integer.parseInt(line.substring(43, 51));
    result.Sum_Travel_Times_Following_Lights = Integer.parseInt(line.substring(52, 60));
    result.Sum_Travel_Times_Free_Flowing_Heavies = Integer.parseInt(line.substring(61, 69));
    result.Sum_Travel_Times_Following_Heavies = Integer.parseInt(line.substring(70, 78));
    result.Sum_Speeds_Free_Flowing_Lights = Integer.parseInt(line.substring(79, 85));
    result.Sum_Speeds_Following_Lights = Integer.parseInt(line.substring(86, 92));
    result.Sum_Speeds_Free_Flowing_Heavies = Integer.parseInt(line.substring(93, 99));
    result.Sum_Speeds_Following_Heavies = Integer.parseInt(line.substring(100, 106));
    result.Sum_Squared_Speeds_Free_Flowing_Lights = Integer.parseInt(line.substring(107, 116));
    result.Sum_Squared_Speeds_Following_Lights = Integer.parseInt(line.substring(117, 126));
    result.Sum_Squared_Speeds_Free_Flowing_Heavies = Integer.parseInt(line.substring(127, 136));
    result.Sum_Squared_Speeds_Following_Heavies = Integer.parseInt(line.substring(137, 146));
  }

  /**
   * Reads the columns common to every summary record: edit code, minute-resolution time, duration
   * and logical lane. It sets Record_Code, which joinTalliesAndForward dispatches on.
   */
  private void parseStandard(int recId, RecordTraffic result, String line)
  {
    result.Record_Code = recId;
    result.Edit_Code = Integer.parseInt(line.substring(3, 4));
    result.Date_Time = parseDate(line.substring(5, 16), false);
    result.Duration_of_the_summary = Integer.parseInt(line.substring(17, 19));
    result.Logical_Lane_Number = Byte.parseByte(line.substring(20, 22));
  }

  @Override
  public String[] getTabularMetaDataHeader(String language)
  {
    // The first name labels the id given to the MetaDataFieldList constructor; the other seven
    // label fields 1 to 7 set in getTabularMetaData.
    return new String[]
      {
      "Station ID",
      "Date",
      "Version",
      "Site Name",
      "S1 Desc",
      "Log Lanes",
      "Phys Lanes",
      "Data Types"};
  }

  @Override
  public MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception
  {
    // Reads only the header. The data type codes are W for any vehicle record, S for record 20 and
    // C for record 30, so a header with vehicle and class records gives "WC"; records 21 and 70
    // add no letter.
    HeaderBlock header = new HeaderBlock(false);
    createHeader(session.getCurrentFile().getAbsolutePath(), header);

    MetaDataFieldList result = new MetaDataFieldList(header.getSiteId(), 1, 7);
    result.setField(1, new Date(header.getTime()));
    result.setField(2, header.H0_version);
    result.setField(3, header.s0.SiteName);
    result.setField(4, header.s1.Location_Description);
    result.setField(5, header.L0_logicalLanes);
    result.setField(6, header.L0_getphysicalLanes());

    StringBuilder codes = new StringBuilder();
    if (header.hasVBVRecord())
      codes.append('W');

    if (header.hasRecord(20))
      codes.append('S');

    if (header.hasRecord(30))
      codes.append('C');

    result.setField(7, codes.toString());
    return result;
  }
}
