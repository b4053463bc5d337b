/*
 * Decodes a PicoCount text export of single vehicles into Vehicle records for the traffic
 * pipeline, and reads the same file's header for station ID, date, station details and tabular
 * metadata. load reads header lines until the data-block column line, then parses each later line
 * as one vehicle; goForward binds location IDs to the site and passes the list to treatAndForward.
 * The header's metric flag picks day-first or month-first timestamps and decides whether speeds
 * and axle spacings are converted. The metadata methods reopen the file and read only the header,
 * so each of those calls reads the file again.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.List;

public class PicoCountTextDecoder extends TrafficFileDecoder {

  /**
   * Day-first is used when the header reports metric units, month-first otherwise; parseVehicle
   * picks one for each line.
   */
  private final SimpleDateFormat sdfVehAU;
  private final SimpleDateFormat sdfVehUS;

  public PicoCountTextDecoder() {
    super.getInfo().dataTypes.setWIMStandardProperties(false);
    super.getInfo().dataTypes.hasWeight = false;
    super.getInfo().key = "pc_picotxt";
    super.getInfo().description = "PicoCount Vehicles";
    super.getInfo().setVendor(EquipmentVendor.VehicleCounts);
    super.getInfo().device = "PicoCount 2500";
    super.getInfo().setFormatAsText(true);
    super.getInfo().canExtractTabularMetaData = true;
    super.getInfo().setChannel(1, 2);
    this.sdfVehAU = TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm:ss");
    this.sdfVehUS = TimeUtils.simpleDateFormat("MM/dd/yyyy HH:mm:ss");
  }

  @Override
  public void doProduce(String rawFile) throws Exception {
    File f = new File(rawFile);
    PicoCountFile pico = load(f);
    // The tallies subclass overrides goForward, so load fills the parsed file and the overriding
    // goForward decides what is forwarded.
    goForward(pico, f);
  }

  protected void goForward(PicoCountFile pico, File rawFile) throws Exception {

    List<Vehicle> vehicles = null;
    try {
      // A failure to bind location IDs is reported against the raw file through
      // throwCannotGetLocation, with the original exception as its cause.
      vehicles = ArmadilloDecoder.setLocIDs(pico.vehicles, super.getSite());
    } catch (Exception ex) {
      TrafficFileDecoder.throwCannotGetLocation(rawFile, ex);
    }
    super.treatAndForward(vehicles);
  }

  public PicoCountFile load(File rawFile) throws Exception {
    PicoCountFile result = new PicoCountFile();
    // The reader is closed in finally even when a line fails to parse; readHeader must run before
    // loadBody because it leaves the reader just past the data-block column line.
    LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));
    try {
      //load header
      readHeader(reader, result.header);
      loadBody(reader, result);
    } finally {
      reader.close();
    }
    return result;
  }

  protected void loadBody(LineNumberReader reader, PicoCountFile result) throws Exception {
    // The unit flag is read once from the header that readHeader has already filled.
    boolean metricOrUSC = result.header.isMetricOrUSC();
    // Every remaining line goes to parseVehicle, so each one must carry at least five
    // comma-separated fields.
    while (reader.ready()) {
      PicoCountFile.PicoCountVehicle rec = parseVehicle(reader.readLine(), metricOrUSC);
      result.vehicles.add(rec);
    }
  }

  private PicoCountFile.PicoCountVehicle parseVehicle(String line, boolean metricOrUSC) throws Exception {
    SimpleDateFormat sdf = metricOrUSC ? sdfVehAU : sdfVehUS;

    String[] fields = StringTool.split(line, ',');

    // The axle count in field 4 is read before the earlier fields because the vehicle object is
    // sized by it.
    int numAxles = Integer.parseInt(fields[4]);
    PicoCountFile.PicoCountVehicle result = new PicoCountFile.PicoCountVehicle(numAxles);
    int i = 0;
    //Time Stamp
    String dateTime = fields[i++];
    // The timestamp field is quoted; dropping its first and last characters leaves the bare date
    // text for sdf.
    result.setTime(sdf.parse(dateTime.substring(1, dateTime.length() - 1)).getTime());
    //Direction
    String direction = fields[i++];
    result.direction = direction.substring(1, direction.length() - 1);
    //Class
    result.setVehicleClass(Integer.parseInt(fields[i++]));
    //Speed
    if (metricOrUSC) {
      // Metric speeds are used as they stand; otherwise the value is treated as mph and converted.
      result.setSpeed(Integer.parseInt(fields[i]));
    } else {
      result.setSpeed(USCustomaryUnitFormatter.convertMPHToKPH(Integer.parseInt(fields[i])));
    }
    // The index moves after the branch so that both paths consume the speed field.
    i++;
    //number of axles, already read above
    i++;
    //axle spacings follow, one per axle after the first
    for (int a = 0; a < numAxles - 1; a++) {
      int length = Integer.parseInt(fields[i++]);
      if (metricOrUSC) {
        result.getAxle(a + 1).setSpacing(length / 100.0);
      } else {
        result.getAxle(a + 1).setSpacing(USCustomaryUnitFormatter.convertFeetToMeters(0.0, length));
      }
    }
    return result;
  }

  /**
   * lineID counts header lines from 0 and is passed to setField; a null line ends reading when the
   * file has no data block.
   */
  private void readHeader(LineNumberReader reader, PicoCountHeader result) throws Exception {
    int lineID = 0;
    String line = reader.readLine();
    while (line != null) {
      //some fields have format Name:","value"
      if (!parseWithQuotes(lineID, line, result)) {
        //some are just Name:,value
        parseWithoutQuotes(lineID, line, result);
      }
      lineID++;

      // The column line is also offered to the field parsers above before it is stored as the
      // data-block layout and reading stops.
      if (isDataBlockHeader(line)) {
        result.setDataBlockFields(line);
        break;
      }
      line = reader.readLine();
    }
  }

  /**
   * The tallies subclass overrides this with its own column marker.
   */
  protected boolean isDataBlockHeader(String line) {
    return line.contains("Time Stamp,") || line.contains("\"Time Stamp\"");
  }

  private boolean parseWithQuotes(int lineID, String line, PicoCountHeader result) {
    // Quoted lines look like "Serial Number:","1234": the name starts at index 1 to skip the
    // opening quote, and the value runs from pos+4 up to the closing quote.
    int pos = line.indexOf(":\",\"");
    if (pos == -1) {
      return false;
    }
    // Spaces become underscores to match the enum constant names, e.g. Serial Number becomes
    // Serial_Number; a name not in the enum is skipped.
    String name = line.substring(1, pos).replace(' ', '_');
    String value = line.substring(pos + 4, line.length() - 1);

    PicoCountHeader.PicoCountHeaderFieldEnum field;
    try {
      field = PicoCountHeader.PicoCountHeaderFieldEnum.valueOf(name);
    } catch (IllegalArgumentException ex) {
      //label not in the enum
      return true;
    }
    // True is returned even for unknown labels so that parseWithoutQuotes is not tried on a quoted
    // line.
    result.setField(lineID, field, value);
    return true;
  }

  private void parseWithoutQuotes(int lineID, String line, PicoCountHeader result) {
    int pos = line.indexOf(":,");
    if (pos == -1) {
      //no fields here, just TotalClass:    ,999,209,888
      return;
    }
    String name = line.substring(0, pos).replace(' ', '_');
    // Only the first comma-separated value after ":," is kept when there are several.
    String value = line.substring(pos + 2, line.length());
    String[] commaValues = StringTool.split(value, ',');
    if (commaValues.length > 1) {
      value = commaValues[0];  //#Axles:,7789
    }
    PicoCountHeader.PicoCountHeaderFieldEnum field;
    try {
      field = PicoCountHeader.PicoCountHeaderFieldEnum.valueOf(name);
    } catch (IllegalArgumentException ex) {
      //label not in the enum, e.g. #Axles:,7789
      return;
    }
    result.setField(lineID, field, value);
  }

  /**
   * Opens its own reader and reads only the header; the metadata and station methods below use it.
   */
  private PicoCountHeader readHeader(File rawFile) throws Exception {
    LineNumberReader reader = new LineNumberReader(new java.io.FileReader(rawFile));
    PicoCountHeader result = new PicoCountHeader();
    try {
      readHeader(reader, result);
    } finally {
      reader.close();
    }
    return result;
  }

  @Override
  public String[] getTabularMetaDataHeader(String language) {
    return new String[]{"Location", "Date Time", "Serial Number", "ID", "Comments", "Dwell", "Export Version", "Scheme", "Dir"};
  }

  @Override
  public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
    PicoCountHeader header = readHeader(session.getCurrentFile());

    MetaDataFieldList result = new MetaDataFieldList(header.getStationID(), 1, session.getTabularMetaDataHeader().length - 1);
    // Key columns 2 and 4 match "Serial Number" and "Comments" in getTabularMetaDataHeader.
    result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo, 2);
    result.getKeyFields().set(MetaDataKeyFieldEnum.description, 4);
    result.setDateField(header.getDate());
    result.set(MetaDataKeyFieldEnum.serialNo, header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Serial_Number));
    result.setField(3, header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.ID));
    result.set(MetaDataKeyFieldEnum.description, header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Comments));
    // Both dwell values are joined as "a/b", with a missing one left empty, e.g. only Dwell_1 = 5
    // gives "5/".
    result.setField(5, notNull(header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Dwell_1)) + "/" + notNull(header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Dwell_2)));
    result.setField(6, header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Export_Version));
    result.setField(7, header.getField(PicoCountHeader.PicoCountHeaderFieldEnum.Scheme));
    // The compass direction is preferred; if getDirectionCompass throws, the raw direction fills
    // the Dir column.
    try {
      result.setField(8, header.getDirectionCompass());
    } catch (Exception ex) {
      result.setField(8, header.getDirection());
    }
    return result;
  }

  private String notNull(String value) {
    return value != null ? value : "";
  }

  @Override
  public String getStationId(File file) throws Exception {
    // Each of these methods reads the header from disk again.
    PicoCountHeader header = readHeader(file);
    return header.getStationID();
  }

  @Override
  public long getDate(File file) throws Exception {
    PicoCountHeader header = readHeader(file);
    return header.getDate();
  }

  @Override
  public TrafficMonitoringStation createStation(File file) throws Exception {
    PicoCountHeader header = readHeader(file);
    return header.toStation();
  }
}
