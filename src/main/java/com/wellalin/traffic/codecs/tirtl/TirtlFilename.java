/*
 * Identifies and parses TIRTL data file names. TirtlFilename, a WholeDirectoryIdentifier, selects
 * files whose names start with "vehicle-" and end in csv. newInfo picks a parser: from a File the
 * station ID comes from the parent directory name, from a bare name it must come from the name.
 * Both call init, which first tries the underscore layout of Variation5 and otherwise splits on
 * whichever of '-' or '_' occurs more often, filling station ID, data type, period, date, time
 * zone and extension.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;

public class TirtlFilename extends WholeDirectoryIdentifier {
  private static final String DAILY = "daily";
  private static final String VEHICLE = "vehicle";

  public TirtlFilename(TirtlReader2 tirtl) {
    super(tirtl, true);
  }

  @Override
  public String getStartsWith() {
    return VEHICLE + '-';
  }

  @Override
  public String getReadyExtension() {
    return "csv";
  }

  public static TirtlFilenameInfo newInfo(File f) throws Exception {
    return new TirtlFilenameInfo_StationIDInDir(f);
  }

  public static TirtlFilenameInfo newInfo(String fileName) throws Exception {
    return new TirtlFilenameInfo_StationIDInName(fileName);
  }

  /**
   * True when the name yields a station ID; any exception from parsing gives false.
   */
  public static boolean isNonRealtime(String fileName) {
    try {
      TirtlFilenameInfo_StationIDInName result = new TirtlFilenameInfo_StationIDInName(fileName);
      return result.stationID != null;
    } catch (Exception ex) {
      return false;
    }
  }

  abstract static class TirtlFilenameVariations {
    char TOKEN = '_';

    // returns true if the name could be parsed
    public final boolean set(String fileName, TirtlFilenameInfoData result) {
      // Drops the trailing ".zip" but keeps ".csv", e.g. "a.csv.zip" becomes "a.csv".
      if (fileName.endsWith(".csv." + TirtlReader2.COMPRESSED.zip.name())) {
        fileName = fileName.substring(0, fileName.length()
            - (TirtlReader2.COMPRESSED.zip.name().length() + 1));
      }

      // A missing separator gives indexOf -1 and a substring exception, reported as false; fields
      // assigned before the failure stay set on result.
      try {
        doSet(fileName, result);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }

    /**
     * Accepts "20151030" or "2015-10-30" and stores the month zero-based (10 becomes 9); any other
     * length leaves the fields unchanged.
     */
    protected void setDate(String date, TimeUtils.DateTimeElements result) {
      if (date.length() == 8) {
        result.year = Integer.parseInt(date.substring(0, 4));
        result.month = Integer.parseInt(date.substring(4, 6)) - 1;
        result.day = Integer.parseInt(date.substring(6, 8));
      } else if (date.length() == 10 && date.charAt(4) == '-') {
        result.year = Integer.parseInt(date.substring(0, 4));
        result.month = Integer.parseInt(date.substring(5, 7)) - 1;
        result.day = Integer.parseInt(date.substring(8, 10));
      }
    }

    abstract public void doSet(String fileName, TirtlFilenameInfoData result) throws Exception;
  }

  // "W1068_PFTasmania01_Daily_2015-10-30.W1068.csv"
  static class Variation5 extends TirtlFilenameVariations {

    @Override
    public void doSet(String fileName, TirtlFilenameInfoData result) throws Exception {
      // For "W1068_PFTasmania01_Daily_2015-10-30.W1068.csv" this yields station "W1068", dataset
      // "PFTasmania01", type "Daily" with period d, date 2015-10-30 and ext "W1068.csv".
      int token1 = fileName.indexOf(TOKEN);
      result.stationID = fileName.substring(0, token1);

      int token2 = fileName.indexOf(TOKEN, token1 + 1);
      result.dataset = fileName.substring(token1 + 1, token2);

      int token3 = fileName.indexOf(TOKEN, token2 + 1);
      result.dataType = fileName.substring(token2 + 1, token3);
      if (result.dataType.equalsIgnoreCase(DAILY)) {
        result.period = TirtlFilenameTimePeriod.d;
      }

      int token4 = fileName.indexOf('.', token3 + 1);

      String date = fileName.substring(token3 + 1, token4);
      setDate(date, result.dateTime);

      result.ext = fileName.substring(token4 + 1);
    }
  }

  public static abstract class TirtlFilenameInfo extends TirtlFilenameInfoData {
    protected TirtlFilenameInfo(String stationID) {
      super(stationID);
    }

    protected void init(String fileName) {
      if (fileName.endsWith(".csv." + TirtlReader2.COMPRESSED.zip.name())) {
        fileName = fileName.substring(0, fileName.length()
            - (TirtlReader2.COMPRESSED.zip.name().length() + 1));
      }

      Variation5 variation5 = new Variation5();
      // Variation5 needs three underscores followed by a dot; otherwise it throws inside set and
      // the general parse below runs.
      if (variation5.set(fileName, this))
        return;

      // Differences between station-id name:
      // - Vehicleip-vehicle-DATETIME.zip where DATETIME=20190819T132035+1000
      // - CL0573-vehicle-daily-DATE.zip where DATE=2019-8-07
      // so the 'vehicle' field in one means daily or real-time

      final int _hyphens = countTokens(fileName, '-');
      final int _underscores = countTokens(fileName, '_');

      int tokens = _hyphens;
      char TOKEN = '-';
      // On a tie the hyphen wins.
      if (_underscores > _hyphens) {
        TOKEN = '_';
        tokens = _underscores;
      }

      int startOfDataType = 0;
      // With exactly four separators the first chunk is the station ID and the data type follows
      // it, e.g. "ST01-vehicle-2019-08-07.csv" gives station "ST01", type "vehicle", date
      // 2019-08-07.
      if (tokens == 4) {
        final int firstHyphen = fileName.indexOf(TOKEN);
        startOfDataType = firstHyphen + 1;

        stationID = fileName.substring(0, firstHyphen);
      } else if (tokens > 4 && fileName.indexOf(DAILY) > -1) {
        final int firstHyphen = fileName.indexOf(TOKEN);
        startOfDataType = fileName.indexOf(DAILY);

        stationID = fileName.substring(0, firstHyphen);
        period = TirtlFilenameTimePeriod.d;
      }
      // When neither branch matched, startOfDataType stays 0, so the first chunk is the one
      // examined.
      final int firstPosAfterDatatype = fileName.indexOf(TOKEN, startOfDataType);
      final int lastPos = fileName.indexOf('.');

      // can be Station Name OR datatype
      String dataType_or_stationID = fileName.substring(startOfDataType, firstPosAfterDatatype);
      // A chunk of "vehicle" or "daily" becomes the data type; anything else overwrites the
      // station ID.
      if (dataType_or_stationID.equalsIgnoreCase(VEHICLE) || dataType_or_stationID.equalsIgnoreCase(DAILY))
        dataType = dataType_or_stationID;
      else
        stationID = dataType_or_stationID;

      // note first chunk may be station name/ID
      String date = fileName.substring(firstPosAfterDatatype + 1, lastPos);
      // "Vehicleip-vehicle-20190819T152248+1000.csv.zip";
      // format of date is YYYYMMDDThhmmss+HHMM

      if (date.length() > 15 && date.charAt(8) == 'T') {
        dateTime.year = Integer.parseInt(date.substring(0, 4)); // year
        dateTime.month = Integer.parseInt(date.substring(4, 6)) - 1; // month
        dateTime.day = Integer.parseInt(date.substring(6, 8));

        final int TZ_INDEX = date.indexOf('+');
        if (TZ_INDEX != -1)
          timeZone = Integer.parseInt(date.substring(TZ_INDEX));
      } else {
        int[] ymd = RawFmtUtils.splitInt(date, TOKEN);
        dateTime.year = ymd[0];
        dateTime.month = ymd[1] - 1;
        dateTime.day = ymd[2];
      }
      // Everything after the first dot, e.g. "csv".
      ext = fileName.substring(lastPos + 1);
    }

    private int countTokens(String name, char TOKEN) {
      int result = 0;
      for (int i = 0; i < name.length(); i++) {
        if (name.charAt(i) == TOKEN)
          result++;
      }
      return result;
    }

  }

  public static class TirtlFilenameInfo_StationIDInName extends TirtlFilenameInfo {

    private TirtlFilenameInfo_StationIDInName(String fileName) {
      super(null);
      init(fileName);
    }

    @Override
    public String toString() {
      // Rebuilds "station-type-YYYY-MM-DD.ext"; the stored month is zero-based, so month < 9
      // covers months 1 to 9 and month 7, day 7 prints "-2019-08-07".
      StringBuilder result = new StringBuilder(stationID);
      if (dataType != null) {
        result.append('-');
        result.append(dataType);
      }
      result.append('-');
      result.append(dateTime.year);
      result.append('-');
      if (dateTime.month < 9)
        result.append('0');
      result.append(dateTime.month + 1);
      result.append('-');
      if (dateTime.day < 10)
        result.append('0');
      result.append(dateTime.day);
      result.append('.');
      result.append(ext);
      return result.toString();
    }
  }

  public static class TirtlFilenameInfo_StationIDInDir extends TirtlFilenameInfo {
    private TirtlFilenameInfo_StationIDInDir(File file) throws Exception {
      // The station ID is the name of the directory holding the file.
      super(file.getParentFile().getName());

      init(file.getName());
    }

    @Override
    public String toString() {
      // Leaves out the station ID, since it lives in the directory name.
      StringBuilder result = new StringBuilder(dataType);
      result.append('-');
      result.append(dateTime.year);
      result.append('-');
      if (dateTime.month < 9)
        result.append('0');
      result.append(dateTime.month + 1);
      result.append('-');
      if (dateTime.day < 10)
        result.append('0');
      result.append(dateTime.day);
      result.append('.');
      result.append(ext);
      return result.toString();
    }
  }

}
