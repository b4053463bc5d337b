/*
 * Decodes a comma-separated text log into crossing records. The seventh header line names the
 * columns: vehicle columns map in order to CrossingRecordField, and axle columns, recognised by a
 * trailing axle number, are recorded once as the per-axle layout. Each body line is then read by
 * position, vehicle fields first and then the axle layout repeated AxlesCount times. The records
 * are sorted with TimeUtils.SortByTime and passed on with channel-only binding.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Collections;

public class KistlerWIMDecoder extends TrafficFileDecoder {
  
  public KistlerWIMDecoder() {
    super.getInfo().dataTypes.setWIMStandardProperties(false);
    super.getInfo().key = "kistler_wim";
    super.getInfo().description = "Kistler 5204A WIM Data Logger";
    super.getInfo().setVendor(EquipmentVendor.Kistler);
    super.getInfo().device = "WIM Datalogger 5204A";
    super.getInfo().setFormatAsText(true);
    super.getInfo().setChannel(1, 9);
    super.addKludgeHourSwitch();
  }
  
  @Override
  public void doProduce(String rawFile) throws Exception {
    KistlerWIMLoggerDataFile result = load(new File(rawFile), true);
    super.goForwardVehicleRecordBuilder(result.vehicles, LocationBindingMethod.ChannelOnly);
  }
  
  @Override
  public String getStationId(File file) throws Exception {
    // The station ID comes from the file name, not from the file contents.
    RawTrafficDataFilename name = new RawTrafficDataFilename(file.getName());
    return name.getStationID();
  }
  
  private void readHeader(LineNumberReader reader, KistlerWIMLoggerHeader result) throws Exception {
    // The first six lines are skipped unread, so the column list must be on the seventh.
    reader.readLine();
    reader.readLine();
    reader.readLine();
    reader.readLine();
    reader.readLine();
    reader.readLine();
    String fieldOrder = reader.readLine();
    String[] fields = StringTool.split(fieldOrder, ',');    
    for (String fieldName : fields) {
      if (fieldName == null) {
        break;
      }
      // Spaces are dropped, so "AxleWeight 1" becomes "AxleWeight1". Its digits start at index 10,
      // which gives axle 1 and the name "AxleWeight".
      fieldName = fieldName.replaceAll(" ", "");
      int axleNumStart = findNumberStart(fieldName);
      int axleID = 0;
      String axleFieldName = "";
      // Names with no trailing digits, or made only of digits, leave axleFieldName empty.
      // isAxleField rejects an empty name, so these become vehicle fields.
      if (axleNumStart > 0) {
        axleID = Integer.parseInt(fieldName.substring(axleNumStart));
        axleFieldName = fieldName.substring(0, axleNumStart);
      }
      if (CrossingRecordAxleField.isAxleField(axleFieldName)) {
        if (axleID > 1) { // axle fields are taken once, from the first axle; the header ends there
          return;
        }
        else {
          CrossingRecordAxleField axleField = CrossingRecordAxleField.fromString(axleFieldName);
          result.axleFields.add(axleField);
        }
      }
      else {
        // Unrecognised names are added as Unknown so later columns keep their positions. Because
        // toVehicle reads all vehicle fields before any axle fields, the vehicle columns must come
        // before the axle columns.
        CrossingRecordField vehField = CrossingRecordField.fromString(fieldName);
        result.vehFields.add(vehField);
      }
    }
  }
  
  public KistlerWIMLoggerDataFile load(File rawFile, boolean loadBody) throws Exception {
    KistlerWIMLoggerDataFile result = new KistlerWIMLoggerDataFile();
    LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));
    try {
      this.readHeader(reader, result.header);
      if (loadBody) {
        this.readBody(reader, result);
        Collections.sort(result.vehicles, new TimeUtils.SortByTime(true));
      }
    }
    finally {
      reader.close();
    }
    return result;
  }
  
  public void readBody(LineNumberReader reader, KistlerWIMLoggerDataFile result) throws Exception {
    String line = null;
    while ((line = reader.readLine()) != null) {
      FullCrossingRecord vehicle = toVehicle(line, result.header);
      result.vehicles.add(vehicle);
    }
  }
  
  /**
   * Scans back from the end while characters are digits and returns the index of the first
   * trailing digit, or -1 when there is none; e.g. "Lane" and "" give -1, and "12" gives 0.
   */
  public static int findNumberStart(String s) {
    boolean endsWithNumber = false;
    int i;
    for (i = s.length() - 1; i >= 0; i--) {
      if (Character.isDigit(s.charAt(i))) {
        endsWithNumber = true;
      }
      else {
        break;
      }
    }
    return endsWithNumber  ? i + 1 : -1;
  }
  
  private FullCrossingRecord toVehicle(String line, KistlerWIMLoggerHeader header) throws Exception {
    FullCrossingRecord result = new FullCrossingRecord();
    String[] fields = StringTool.split(line, ',');
    // fieldID runs across both loops, so axle values start right after the last vehicle column. A
    // line with fewer columns than needed throws ArrayIndexOutOfBoundsException.
    int fieldID = 0;
    for (CrossingRecordField vehField : header.vehFields) {
      vehField.set(fields[fieldID], result);
      fieldID++;
    }    
    // The axle count comes from this line's own AxlesCount column, e.g. three axles with four axle
    // fields consume twelve columns.
    for (int axleID = 0; axleID < result.AxlesCount; axleID++) {
      CrossingRecordAxle axle = new CrossingRecordAxle();
      result.axles.add(axle);
      for (CrossingRecordAxleField axleField : header.axleFields) {
        axleField.set(fields[fieldID], axle);
        fieldID++;
      }
    }
    return result;
  }
  
}
