/*
 * Writes vehicle records as delimited text: one header line of column names, then one line per
 * vehicle. It works in three ways. As a pipeline consumer, beforeOpen writes the header and loads
 * station data, and doFilter then converts each Vehicle. toRecord1File writes records that are
 * already parsed, and print converts a RawTrafficData. The Vehicle and RawTrafficData paths fill a
 * ViperVehicleRecord, let nonVehicleData add site, lane, direction and class text keyed by
 * channel, then format the line with toRecord1. The header and the records both take their axle
 * column count from options.NUMAXLES.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleConsumer;

import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Outputs header1 ASCII format (Tab delimited)
 */
public class ViperFileEncoderASCII extends VehicleConsumer {
  /**
   * Supplies the header column names through asVersion1Text; its temperature index is left at the
   * default.
   */
  private final ViperFileReaderASCII.ViperTextHeaderFields header1 = new ViperFileReaderASCII.ViperTextHeaderFields();

  /** Output formatting options */
  public final ViperFileEncoderASCIIOptions options = new ViperFileEncoderASCIIOptions();
  
  /** Used to provide the NON-vehicle specific data */
  private final ViperVehicleDataSourcedFromStation nonVehicleData = new ViperVehicleDataSourcedFromStation();


  public ViperFileEncoderASCII() {
    super(1, false);
  }

  @Override
  protected void beforeOpen() throws Exception {
    // The header columns are produced in the same order that toRecord1 writes record fields, so
    // the two stay aligned only while both use options.NUMAXLES.
    final List<String> headers = header1.asVersion1Text(options.NUMAXLES, options.timeFormatHeader);
    super.println(toHeaderLine(headers));
    // Station data must be loaded before the first doFilter, because applyToVehicle uses the
    // classifier and channel map built here. A classifier class that cannot be loaded throws from
    // here after the header is already written.
    this.nonVehicleData.init(super.getSite(), this.options.classifierName);
  }


  /**
   * Joins names with DELIM and puts no delimiter after the last one, unlike record lines, which
   * end with one. It reads element 0 directly, which is fine for asVersion1Text, since that always
   * returns at least 31 names.
   */
  private String toHeaderLine(final List<String> headers) {
    final StringBuilder result = new StringBuilder();
    result.append(headers.get(0));
    for (int i = 1; i < headers.size(); i++) {
      result.append(this.options.DELIM);
      result.append(headers.get(i));
    }
    return result.toString();
  }

  @Override
  public boolean doFilter(Vehicle veh) throws Exception {
    final ViperVehicleRecord viperRec = new ViperVehicleRecord();
    vehicleToViperRec(veh, viperRec);

    // attach the NON-vehicle specific data
    this.nonVehicleData.applyToVehicle(viperRec, veh.getChannel());

    // Station data is applied first so that site number, site ID, direction and class description
    // are filled before formatting.
    final String line = toRecord1(viperRec, this.header1);
    super.println(line);
    return true;
  }

  /** @param veh Useful if you need lane number etc */
  private void vehicleRecToViperRec(VehicleRec veh, ViperVehicleRecord result) {
    // Copies a raw VehicleRec into the record. Length and wheelbase are divided by 100 and
    // truncated, so 1250 gives 12. The class sub-index comes from vclassType[1].
    result.time = veh.getTime();
    result.serialNumber = veh.id;
    result.grossWeightKg = VehicleFieldsEnum.mass.getNumber(veh).intValue();
    result.time = veh.getTime();
    result.numAxles = veh.naxles();
    result.speedKph = (int) veh.getSpeedKph();
    result.vehclass = veh.getTCValue();
    result.lane = veh.channelID;
    result.vehclasssub = veh.otherClassifications.vclassType[1];

    result.lengthCM = (int) (VehicleFieldsEnum.length.getNumber(veh).doubleValue() / 100.0);
    result.wheelbaseCM = (int) (VehicleFieldsEnum.wbase.getNumber(veh).doubleValue() / 100.0);
    result.timegap = 0;
    result.headwayCM = 0;
    result.validityCodeStr = "";
    result.validityCode = veh.otherClassifications.qc;
    result.temperature = veh.getTemperature().surface.C;
    result.chassisHeightCode = veh.chassisCode;
    // Axles past the end of axleWeightKg throw, and the exception is swallowed, so those axles are
    // dropped from the record.
    for (int a = 0; a < veh.axles.size(); a++) {
      try {
        result.axleWeightKg[a] = (int) veh.axles.get(a).amassKg;
      } catch (Exception ex) {
        //Exceeded the size of array - no matter
      }
    }
    // Spacing starts at the second axle and is stored one index lower: with 3 axles, the spacings
    // of axles 1 and 2 go to indices 0 and 1. Metres become centimetres, truncated.
    for (int a = 1; a < veh.axles.size(); a++) {
      try {
        result.axleSpaceCm[a - 1] = (int) (veh.axles.get(a).aspaceMeters * 100.0);
      } catch (Exception ex) {
        //Exceeded the size of array - no matter
      }
    }
  }
  
  private void vehicleToViperRec(Vehicle veh, ViperVehicleRecord result) {
    result.time = veh.getTime();
    result.serialNumber = veh.getId();
    // Mass is scaled by 1000 and truncated into the kilogram field; 12.3456 gives 12345. Speed is
    // likewise truncated to a whole number.
    result.grossWeightKg = (int) (1000.0 * veh.getMass());
    result.time = veh.getTime();
    result.numAxles = veh.numberOfAxles();
    result.speedKph = (int) veh.getSpeed();
    result.vehclass = veh.getVehicleClass();
    result.lane = veh.getLane();
    result.vehclasssub = veh.getVehicleClass2();

    // Metres become centimetres, truncated by the int cast; for example 12.5 gives 1250.
    result.lengthCM = (int) (veh.getLength() * 100.0);
    result.wheelbaseCM = (int) (veh.wheelBase() * 100.0);
    result.timegap = 0;
    result.headwayCM = 0;
    result.validityCodeStr = "";
    result.validityCode = veh.getVendorstatus();
    result.temperature = veh.getTemperatureSurface();
    result.chassisHeightCode = (int) veh.getChassis();
    // Same scaling per axle; axles beyond the array length are silently skipped.
    for (int a = 0; a < veh.numberOfAxles(); a++) {
      try {
        result.axleWeightKg[a] = (int) (veh.getAxle(a).getMass() * 1000.0);
      } catch (Exception ex) {
        //Exceeded the size of array - no matter
      }
    }
    for (int a = 1; a < veh.numberOfAxles(); a++) {
      try {
        result.axleSpaceCm[a - 1] = (int) (veh.getAxle(a).getSpacing() * 100.0);
      } catch (Exception ex) {
        //Exceeded the size of array - no matter
      }
    }
  }

  
  /**
   * Every field goes through ViperAppender, so each one, including the last, is followed by DELIM.
   * With NUMAXLES 20 this gives 69 fields, matching the 69 header names.
   */
  private String toRecord1(ViperVehicleRecord rec, ViperFileReaderASCII.ViperTextHeaderFields header) {
    final StringBuilder result = new StringBuilder();
    final ViperAppender appender = new ViperAppender(options.DELIM);
    
    final String time = options.timeFormat.format(rec.time);
    // Drops the last character of the formatted time. With the default millisecond pattern,
    // "12:00:00:123" becomes "12:00:00:12". The reader restores three digits by appending "0".
    appender.append(result, time.substring(0, time.length() - 1));
    
    // Left-pads with options.PAD without cropping: site 42 becomes "000042", and the serial number
    // is padded to 9 characters.
    appender.append(result, pad(rec.siteNumber, 6));
    appender.append(result, rec.siteId);
    appender.append(result, pad(rec.serialNumber, 9));
    appender.append(result, encodeLane(rec.lane));
    
    appender.append(result, rec.speedKph);
    appender.append(result, rec.speedMph());
    // Goes through the public encodeDirection field, so the direction text can be changed by
    // assigning another EncodeDirection.
    appender.append(result, this.encodeDirection.apply(rec));
    appender.append(result, rec.vehClassDescription);
    appender.append(result, rec.vehclass);
    appender.append(result, rec.vehclasssub);
    
    appender.append(result, rec.lengthCM);
    appender.append(result, rec.wheelbaseCM);
    appender.append(result, rec.timegap);
    appender.append(result, rec.headwayCM);
    appender.append(result, rec.validityCodeStr);
    appender.append(result, rec.validityCode);
    appender.append(result, rec.temperature);
    appender.append(result, rec.loopOnTime);
    
    for (int l = 0; l < 5; l++) {
      appender.append(result, rec.loop[l]);
    }
    
    appender.append(result, rec.chassisHeightCode);
    appender.append(result, rec.loopMinHeight);
    appender.append(result, rec.overhangPercent);
    appender.append(result, rec.frontOverhangPercent);
    appender.append(result, rec.grossWeightKg);
    
    appender.append(result, rec.numAxles);
    // The first axle weight has no spacing before it. Each later axle i writes its spacing, then
    // its weight.
    appender.append(result, rec.axleWeightKg[0]);
    try {
      for (int i = 1; i < this.options.NUMAXLES; i++) {
        // Indices beyond axleWeightKg's length are written as two zeros, so the line always has
        // 2*(NUMAXLES-1) axle fields. Any exception ends the axle fields early, leaving the line
        // as built so far.
        if (i < rec.axleWeightKg.length) {
          appender.append(result, rec.axleSpaceCm[i - 1]);
          appender.append(result, rec.axleWeightKg[i]);
        }
        else {
          appender.append(result, 0L);
          appender.append(result, 0L);
        }
      }
    }
    catch (Exception ex) {
    }

    return result.toString();
  }
  
  
  /**
   * With the label on, lane 3 is written "Lane3". The reader strips that prefix when parsing.
   */
  private String encodeLane(int lane) {
    if(this.options.addLaneLabelToLane) {
      return "Lane" + lane;
    }
    return Integer.toString(lane);
  }
  
  /**
   * Turns the stored direction string into its long compass name, optionally suffixed with
   * "bound". If parsing or naming throws, the stored string is returned unchanged.
   */
  public static class EncodeDirection {
    private final ViperFileEncoderASCII parent;
    EncodeDirection(ViperFileEncoderASCII owner) {
      this.parent = owner;
    }
    
    public String apply(ViperVehicleRecord rec) {
      try {
        final Compass c = Compass.fromString(rec.direction);
        if(this.parent.options.addBoundLabelToDirection) {
          return c.toLongString() + "bound";
        }
        return c.toLongString();
      }
      catch (Exception ex) {
        //ignore
      }
      return rec.direction;
    }
  }
  
  /**
   * Built with this so apply can read the options at call time; it takes later changes to
   * addBoundLabelToDirection into account.
   */
  public EncodeDirection encodeDirection = new EncodeDirection(this);
  
  
  /**
   * Writes the given records as they are, without applying station data. The header comes from the
   * header argument, and lines end with CRLF. The writer is flushed after each line and closed
   * even if formatting throws.
   */
  public void toRecord1File(
      List<ViperVehicleRecord> recs, 
      ViperFileReaderASCII.ViperTextHeaderFields header, 
      File output) throws FileNotFoundException  {
    
    PrintWriter out = new PrintWriter(output);
    try {

      out.print(this.toHeaderLine(header.asVersion1Text(this.options.NUMAXLES, this.options.timeFormatHeader)));
      out.print("\r\n");
      out.flush();

      for (ViperVehicleRecord vvr : recs) {
        out.print(toRecord1(vvr, header));
        out.print("\r\n");
        out.flush();
      }
    } finally {
      out.close();
    }
  }

  /**
   * @return non-NULL padded value. 
   *    May exceed required length.. it wont be cropped
   */
  private String pad(long value, int length) {
    // Pads only when the digits are shorter than length. Pad characters go before any sign, so -5
    // with length 6 gives "0000-5".
    final String line = Long.toString(value);
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < (length - line.length()); i++) {
      result.append(this.options.PAD);
    }
    result.append(line);
    return result.toString();
  }

  /**
   * Assists in building the viper files
   */
  public static class ViperAppender {
    /**
     * Each append writes the value and then DELIM; a null string gives an empty field.
     */
    final char DELIM;
    
    ViperAppender(char DELIM) {
      this.DELIM = DELIM;
    }
    
    private void append(StringBuilder result, long value) {
      append(result, Long.toString(value));
    }

    private void append(StringBuilder result, String value) {
      if(value != null) {
        result.append(value);
      }
      result.append(this.DELIM);
    }

  }
  
  /**
   * Converts every observation and writes it with CRLF endings. Station data comes from whatever
   * beforeOpen loaded into nonVehicleData; if nothing is loaded, applyToVehicle finds no channel
   * and leaves those fields as they are.
   */
  public void print(RawTrafficData data, File output) throws Exception{
    PrintWriter out = new PrintWriter(output);
    try {
      out.print(this.toHeaderLine(header1.asVersion1Text(this.options.NUMAXLES, this.options.timeFormatHeader)));
      out.print("\r\n");
      out.flush();
      for(VehicleRec v: data.observations()) {
        final ViperVehicleRecord viperRec = new ViperVehicleRecord();
        vehicleRecToViperRec(v, viperRec);
    
        // attach the NON-vehicle specific data
        this.nonVehicleData.applyToVehicle(viperRec, v.channelID);
    
        final String line = toRecord1(viperRec, this.header1);
        out.print(line);
        out.print("\r\n");
        out.flush();
      }
    }
    finally {
      out.close();
    }
  }
  
  public static class ViperFileEncoderASCIIOptions {
    /** Number of axles in header file */
    public int NUMAXLES = 20;

    /** Delimiter character */
    public char DELIM  = '\t';
    
    /** Used to pad (to the left) numeric strings to a certain with */
    public char PAD = '0';
    
    /** Classifier used to look up vehicle class descriptions */
    public String classifierName = "org.ixdalin.wimnet.IxdalinClassifier";
    
    /** If true, "North" becomes "Northbound" */
    public boolean addBoundLabelToDirection = false;
    
    /** If true, "Lane" is prepended to the Lanenumber: "1" becomes "Lane1" */
    public boolean addLaneLabelToLane = false;
    
    /**
     * This is the same SimpleDateFormat instance the reader parses with, not a copy.
     */
    public SimpleDateFormat timeFormat = ViperFileReaderASCII.sdf;
    
    public String timeFormatHeader = "yyyy/MM/dd HH:mm:ss:ff";
    
    /**
     * The Java pattern formats record times; headerFormat is only written as the first header
     * name, so the two should describe the same layout.
     */
    public void setTimeFormat(String javaFmt, String headerFormat) {
      this.timeFormat = RawFmtUtils.simpleDateFormat(javaFmt);
      this.timeFormatHeader = headerFormat;
    }
  }
  
  /**
   * Lane and long direction name for one logging position, keyed by channel in lanesPerLocID.
   */
  private static class LaneDirPerLoc {
    private int lane;
    private String direction;
  }
  
  /** NON-vehicle specific data */
  public final static class ViperVehicleDataSourcedFromStation {
    private final HashMap<Integer, LaneDirPerLoc> lanesPerLocID = new HashMap<>();
    public String siteId;
    public int siteNumber;
    public VehicleClassifier classifier;
    
    /**
     * Builds the classifier by reflection, which needs a public no-argument constructor, then
     * caches the site text and per-channel lane and direction.
     */
    public void init(TrafficMonitoringStation station, String classifierClassName) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
      this.classifier = (VehicleClassifier) Class.forName(classifierClassName).newInstance();
      this.siteId = station.getDescription();

      try {
        // A client ID that is not a number leaves siteNumber unchanged (0 on a new instance).
        this.siteNumber = Integer.parseInt(station.getClientID());
      }
      catch (Exception ex) {
        //Ignore parsing error
      }
      @SuppressWarnings("unchecked")
      final Iterable<LoggingPosition> lps = station.getLoggingPositions();
      for(LoggingPosition lp : lps) {
        final LaneDirPerLoc ldpl = new LaneDirPerLoc();
        ldpl.lane = lp.getLaneAsInt();
        
        try {
          // If the direction cannot be read, it stays null and applyToVehicle later copies that
          // null.
          ldpl.direction = lp.getDirection().toLongString();
        }
        catch (Exception ex) {
          //ignore
        }
        // If two positions share a channel, the later one replaces the earlier.
        this.lanesPerLocID.put(lp.getChannel(), ldpl);
      }
      
    }

    public void applyToVehicle(ViperVehicleRecord veh, int channelID) {
      // A vehicle on an unmapped channel keeps its record unchanged, with no site, direction or
      // class description added.
      final LaneDirPerLoc laneLoc = this.lanesPerLocID.get(channelID);
      if(laneLoc == null) {
        //ignore
        return;
      }
      
      // Lane 0 counts as unknown and takes the station's lane; any other lane is kept.
      if(veh.lane == 0) {
        veh.lane = laneLoc.lane;
      }
      veh.direction = laneLoc.direction;
      veh.vehClassDescription = this.classifier.getVehicleCode(veh.vehclass);
      veh.siteId = this.siteId;
      veh.siteNumber = this.siteNumber;      
    }
    
  }
  
}
