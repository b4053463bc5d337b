/*
 * Reads a tab-delimited text file into ViperVehicleRecords: the first line is a header, and each
 * later line is one vehicle. load opens the file and hands the reader to the protected doProduce.
 * It closes the file and reports any failure through throwFatalError with the number of records
 * parsed so far. The header is inspected only for a temperature column, which decides whether each
 * record line has a temperature field. The string doProduce forwards the parsed records to the
 * pipeline. convertTo_1 and toRecord1File hand records to ViperFileEncoderASCII for writing.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses header1 ASCII format (Tab delimited)
 */
public class ViperFileReaderASCII extends TrafficFileDecoder {
  /**
   * Millisecond pattern, shared as the encoder's default timeFormat.
   */
  protected static final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

  public ViperFileReaderASCII() {
    super.getInfo().key = "viper";
    super.getInfo().dataTypes.setWIMStandardProperties(false);
    super.getInfo().setFormatAsText(true);
    super.getInfo().description = "Viper WIM";
    super.getInfo().setVendor(EquipmentVendor.AppliedTraffic);
    super.getInfo().device = "ViperWIM";
    super.getInfo().vendorCodeClassname = ViperValidityCode.class.getName();
    
    //Files may contain temperatures
    super.getInfo().dataTypes.hasTemperature = true;

  }

  /**
   * Records are bound to logging positions by channel only.
   */
  @Override
  public void doProduce(String rawFile) throws Exception {
    final ArrayList<ViperVehicleRecord> recs = new ArrayList<ViperVehicleRecord>();
    load(new File(rawFile), recs);

    // Add them to the previous consumer queue
    super.goForwardVehicleRecordBuilder(recs, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);           
  }

  /** @param recs Parsed records are appended to this list */
  public ViperTextHeaderFields load(final File rawFile, final List<ViperVehicleRecord> recs) throws Exception {
    // Stays null when the file is empty.
    ViperTextHeaderFields header = null;
    final LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));
    try {
      try {
        header = doProduce(reader, recs);
      }
      finally {
        reader.close();
      }
    }
    catch (Exception ex) {
      // recs.size() tells how many lines were parsed before the failure.
      TrafficFileDecoder.throwFatalError(recs.size(), rawFile, ex, ex.getMessage());
    }
    return header;
  }
  
  /**
   * @param reader Caller needs to close
   */
  protected ViperTextHeaderFields doProduce(LineNumberReader reader, List<ViperVehicleRecord> recs) throws Exception {

    // The first line is always treated as the header. An empty file returns null and adds no
    // records.
    String next = reader.readLine();
    if (next == null) {
      return null;
    }
    final ViperTextHeaderFields header = readHeader(next);

    next = reader.readLine();
    while (next != null) {
      // Always splits on a tab, whatever delimiter the encoder used. Any line that fails to parse
      // throws and ends reading of the whole file.
      final ViperVehicleRecord vrec = readRecord1(next, '\t', header);
      recs.add(vrec);
      next = reader.readLine();
    }
    return header;
  }

  private long parseDateTime(String time) throws ParseException {

    int lastIndexOfColon = time.lastIndexOf(':');
    // A fraction that is not three characters gets one "0" appended: "12:00:00:12" becomes
    // "12:00:00:120", and "…:5" becomes "…:50".
    if (time.substring(lastIndexOfColon + 1).length() == 3) {
      return sdf.parse(time).getTime();
    }
    else {
      return sdf.parse(time + "0").getTime();
    }
  }

  /**
   * Reads fields in the order toRecord1 writes them, using f as a running column index.
   */
  private ViperVehicleRecord readRecord1(String next, char DELIM, ViperTextHeaderFields header) throws ParseException {
    final ViperVehicleRecord result = new ViperVehicleRecord();
    final String [] tok = StringTool.split(next, DELIM);
    int f = 0;

    result.time = parseDateTime(tok[f++]);
    result.siteNumber = Integer.parseInt(tok[f++]);
    result.siteId = tok[f++];
    result.serialNumber = Integer.parseInt(tok[f++]);
    String ln = tok[f++];
    // "Lane3" and "Lane 3" both parse as 3.
    if (ln.startsWith("Lane")) {
      ln = ln.substring(4).trim();
    }
    result.lane = Integer.parseInt(ln);
    result.speedKph = Integer.parseInt(tok[f++]);
    // The MPH column is read only when KPH is 0, converted and truncated: 50 MPH gives 80
    // (80.4672).
    if (result.speedKph == 0) {
      // Fall back to the MPH column
      result.speedKph = (int) (Integer.parseInt(tok[f]) * 1.609344);
    }

    // Skips the MPH column in both cases, so the index lands on the direction.
    f++;
    result.direction = tok[f++];
    result.vehClassDescription = tok[f++];
    result.vehclass = Integer.parseInt(tok[f++]);
    result.vehclasssub = Integer.parseInt(tok[f++]);
    result.lengthCM = Integer.parseInt(tok[f++]);
    result.wheelbaseCM = Integer.parseInt(tok[f++]);
    result.timegap = Long.parseLong(tok[f++]);
    result.headwayCM = Integer.parseInt(tok[f++]);
    result.validityCodeStr = tok[f++];
    result.validityCode = Integer.parseInt(tok[f++]);
    // The temperature field is read only if the header named one. Otherwise the later fields are
    // read one column to the left.
    if (header.temperature > -1) {
      result.temperature = Integer.parseInt(tok[f++]);
    }
    result.loopOnTime = Long.parseLong(tok[f++]);
    result.loop[0] = Integer.parseInt(tok[f++]);
    result.loop[1] = Integer.parseInt(tok[f++]);
    result.loop[2] = Integer.parseInt(tok[f++]);
    result.loop[3] = Integer.parseInt(tok[f++]);
    result.loop[4] = Integer.parseInt(tok[f++]);
    result.chassisHeightCode = Integer.parseInt(tok[f++]);
    result.loopMinHeight = Integer.parseInt(tok[f++]);
    result.overhangPercent = Integer.parseInt(tok[f++]);
    result.frontOverhangPercent = Integer.parseInt(tok[f++]);
    result.grossWeightKg = Integer.parseInt(tok[f++]);
    result.numAxles = Integer.parseInt(tok[f++]);
    result.axleWeightKg[0] = Integer.parseInt(tok[f++]);
    try {
      // The line's own axle count decides how many spacing and weight pairs are read, so the
      // encoder's extra zero pairs are ignored. Running out of tokens or array slots stops the
      // loop silently.
      for (int i = 1; i < result.numAxles; i++) {
        result.axleSpaceCm[i - 1] = Integer.parseInt(tok[f++]);
        result.axleWeightKg[i] = Integer.parseInt(tok[f++]);
      }
    }
    catch (Exception ex) {
      //Exceeded the size of array or header column size
    }
    return result;
  }

  /**
   * @param outputASCII New simple file having no optional parameters
   */
  public static void convertTo_1(File inputASCII, File outputASCII) throws Exception {
    final ViperFileReaderASCII decoder = new ViperFileReaderASCII();

    final ArrayList<ViperVehicleRecord> recs = new ArrayList<ViperVehicleRecord>();
    final ViperTextHeaderFields header = decoder.load(inputASCII, recs);

    final ViperFileEncoderASCII encoder = new ViperFileEncoderASCII();
    encoder.toRecord1File(recs, header, outputASCII);
  }

  /**
   * @deprecated This functionality now resides in ViperFileEncoderASCII
   */
  @Deprecated
  public void toRecord1File(List<ViperVehicleRecord> recs, ViperTextHeaderFields header, File output) throws FileNotFoundException {
    final ViperFileEncoderASCII encoder = new ViperFileEncoderASCII();
    encoder.toRecord1File(recs, header, output);
  }

  /**
   * @param next The header line from the stream.
   * @return The header fields; the temperature column is -1 when absent
   */
  private ViperTextHeaderFields readHeader(String next) {
    final ViperTextHeaderFields result = new ViperTextHeaderFields();
    String [] tok = StringTool.split(next, '\t');
    for (int i = 0; i < tok.length; i++) {
      if ((tok[i] != null) && tok[i].contains("Temperature")) {
        result.temperature = i;
      }
    }
    return result;
  }

  public static class ViperTextHeaderFields {

    /**
     * -1 means the header had no temperature column.
     */
    int temperature = -1;

    /**
     * The first name is the time format text itself. Next come 18 fixed names, 5 loop thresholds,
     * 6 more fixed names and the first axle weight, then a spacing and weight pair for each
     * further axle. That makes 31 + 2*(numAxles-1) names, 69 for 20 axles.
     */
    public List<String> asVersion1Text(int numAxles, String timeFormat) {
      final ArrayList<String> headers = new ArrayList<>();
      headers.add(timeFormat);
      headers.add("Site Number");
      headers.add("Site ID");
      headers.add("Serial Number");
      headers.add("Lane");
      headers.add("Speed KPH");
      headers.add("Speed MPH");
      headers.add("Vehicle Direction");
      headers.add("Class Description");
      headers.add("Class Index");
      headers.add("Class Sub Index");
      headers.add("Length CM");
      headers.add("WheelBase CM");
      headers.add("TimeGap MS");
      headers.add("Headway CM");
      headers.add("Validity Code");
      headers.add("Validity Code Int");
      headers.add("Temperature C");
      headers.add("Loop On Time MS");
      for (int i = 1; i < 6; i++) {
        headers.add("Loop Threshold" + i);
      }
      headers.add("Chassis Height Code");
      headers.add("Loop Min Height");
      headers.add("Total Overhang Percent");
      headers.add("Front Overhang Percent");
      headers.add("Gross Weight KG");
      headers.add("Axles");
      headers.add("Axle Weight1");
      for (int i = 1; i < numAxles; i++) {
        headers.add("Axle SpacingCM" + i);
        headers.add("Axle Weight" + (i + 1));
      }
      return headers;
    }


  }


}
